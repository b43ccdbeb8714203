/*
 * Runs a one-dimensional Kalman filter over the measurements, with their sample variance as
 * measurement noise, and returns the last estimate; the one-argument overload uses 50.0 and 0.008.
 */
import java.util.ArrayList

object Kalman {
    fun kalman(inputValues: ArrayList<Double>, initialVariance: Double, noise: Double): Double
            = calculate(inputValues, initialVariance, noise)

    fun kalman(inputValues: ArrayList<Double>): Double
            = calculate(inputValues, 50.0, 0.008)

    fun mean(inputValues: ArrayList<Double>): Double = StatUtils.mean(inputValues)

    private fun calculate(inputValues: ArrayList<Double>, initialVariance: Double, noise: Double): Double {
        val variance = StatUtils.variance(inputValues)

        // Starts from the first value, so an empty list throws here.
        var mean = inputValues[0]
        var kalmanGain: Double
        var errorEstimate = initialVariance

        for (measurement in inputValues) {
            errorEstimate += noise
            // Example [1, 3], variance 2: gain ≈ 0.96, then ≈ 0.49, ending ≈ 1.98.
            kalmanGain = errorEstimate / (errorEstimate + variance)

            mean += kalmanGain * (measurement - mean)
            errorEstimate -= kalmanGain * errorEstimate
        }

        return mean
    }
}
