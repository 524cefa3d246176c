/*
 * Feeds KalmanLatLong a 300-second track walking north at 1 m/s, with 25 m of Gaussian noise drawn
 * from a seeded Random. After 20 warm-up fixes, the summed distance of the filtered positions from
 * the true track must be under 60% of the raw fixes' summed error.
 */
package com.dradania.casiolib.location;

import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class KalmanLatLongTest {

    /** Degrees of latitude per metre. */
    private static final double DEG_PER_METRE = 1 / 111_320.0;

    @Test
    public void pullsANoisyTrackTowardsTheTrueOne() {
        // Walking north at 1 m/s, a fix each second with 25 m of noise.
        Random random = new Random(42);
        KalmanLatLong filter = new KalmanLatLong(3);
        double rawError = 0;
        double filteredError = 0;
        for (int t = 0; t < 300; t++) {
            double trueLat = 35 + t * DEG_PER_METRE;
            double trueLng = 139;
            double lat = trueLat + random.nextGaussian() * 25 * DEG_PER_METRE;
            double lng = trueLng + random.nextGaussian() * 25 * DEG_PER_METRE;
            // Timestamps are passed in milliseconds as t × 1000, one fix per second.
            filter.Process(lat, lng, 25, t * 1000L, 3);
            if (t >= 20) {  // once the filter has settled
                rawError += Math.hypot(lat - trueLat, lng - trueLng);
                filteredError += Math.hypot(filter.get_lat() - trueLat, filter.get_lng() - trueLng);
            }
        }
        assertTrue("raw " + rawError + ", filtered " + filteredError, filteredError < rawError * 0.6);
    }
}
