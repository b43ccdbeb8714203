/*
 * Pins the numbers StatUtils and Kalman give for three RSSI readings, and how each of them treats
 * one reading or none.
 */
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KalmanTest {
    private val readings = arrayListOf(-60.0, -70.0, -65.0)

    @Test
    fun statUtilsMeanAndSampleVariance() {
        assertEquals(-65.0, StatUtils.mean(readings), 1e-9)
        // Sample variance divides by n - 1: the deviations 5, -5 and 0 square to 50, and 50 / 2
        // gives 25. With a single reading this becomes 0 / 0, hence NaN.
        assertEquals(25.0, StatUtils.variance(readings), 1e-9)
        assertTrue(StatUtils.variance(arrayListOf(-60.0)).isNaN())
        assertTrue(StatUtils.mean(arrayListOf()).isNaN())
    }

    @Test
    fun kalmanEstimates() {
        assertEquals(-64.28685655797499, Kalman.kalman(readings), 1e-9)
        assertEquals(-63.124729375206954, Kalman.kalman(readings, 10.0, 1.0), 1e-9)
        assertEquals(-65.0, Kalman.mean(readings), 1e-9)
        assertTrue(Kalman.kalman(arrayListOf(-60.0)).isNaN())
    }

    @Test(expected = IndexOutOfBoundsException::class)
    fun kalmanOfNoReadingsThrows() {
        // An empty list throws here, whereas StatUtils.mean returns NaN for one.
        Kalman.kalman(arrayListOf())
    }
}
