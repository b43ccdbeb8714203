/*
 * Computes the arithmetic mean and the sample variance, which divides by n − 1, of a list of
 * doubles.
 */
import java.util.ArrayList

object StatUtils {

    fun variance(values: ArrayList<Double>): Double {
        val mean = mean(values)
        var squaredSum = 0.0
        for (value in values)
            squaredSum += Math.pow(value - mean, 2.0)
        // One value gives 0/0, which is NaN.
        return squaredSum / (values.size - 1)
    }

    fun mean(values: ArrayList<Double>): Double = sum(values) / values.size

    private fun sum(values: ArrayList<Double>): Double {
        var sum = 0.0
        for (value in values)
            sum += value
        return sum
    }
}
