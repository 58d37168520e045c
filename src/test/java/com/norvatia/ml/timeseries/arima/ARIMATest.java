/*
 * Exercises ARIMA fitting on seeded synthetic series: a trending sine with a season of 12, a
 * first-order autoregression around 10, inputs the fit must refuse, and the autocorrelation order
 * search on a second-order autoregression. Each fit calls ARIMA.fitARIMA with a series, an
 * ARIMAParameters and a horizon h. The checks then read the returned ARIMAFitDetails: the n
 * in-sample estimates followed by h forecasts, the chosen simple and seasonal ARIMAControls, the
 * model string and the performance indicators. Fixed Random seeds keep every series, and so every
 * asserted order and tolerance, the same from run to run.
 */
package com.norvatia.ml.timeseries.arima;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Random;

import org.junit.jupiter.api.Test;

public class ARIMATest {

    /**
     * Parameters most fits here start from: the HK_Algorithm strategy with trend differencing off,
     * so each test adds only what it needs, such as a seasonal lag or log use. A new instance per
     * call keeps one test's setters out of another's fit.
     */
    private static ARIMAParameters hk() {
        return new ARIMAParameters().setOptimizationStrategy(ARIMAParameters.OptimizationStrategy.HK_Algorithm).setTrendDifferencing(false);
    }

    /** y = 10 + x, x(t) = 0.7 x(t-1) + e(t). */
    private static double[] ar1(final int n) {
        // Seed 1 fixes the noise, so the fitted coefficient asserted below, beginning 0.6, is the
        // same on every run.
        final Random random = new Random(1);
        final double[] series = new double[n];
        double previous = 0.0;
        for (int t = 0; t < n; t++) {
            // previous carries x(t-1); starting it at 0 makes x(0) = e(0), so the series starts
            // near 10 rather than from a stationary draw.
            previous = 0.7 * previous + random.nextGaussian();
            series[t] = 10.0 + previous;
        }
        return series;
    }

    /** Trend 0.5 per step plus a sine of period 12 and unit noise; t runs past n for the truth. */
    private static double seasonalValue(final int t, final Random random) {
        // With random null the noise term is 0, giving the noiseless curve that forecasts past n
        // are held to. For example, t = 3 gives 100 + 1.5 + 10 sin(pi/2) = 121.5.
        return 100.0 + 0.5 * t + 10.0 * Math.sin(2 * Math.PI * t / 12.0) + (random == null ? 0.0 : random.nextGaussian());
    }

    @Test
    public void seasonalSeriesIsDifferencedSeasonallyAndForecastFollowsIt() throws MLException {
        final int n = 144, h = 12;
        final Random random = new Random(7);
        final double[] series = new double[n];
        for (int t = 0; t < n; t++) {
            series[t] = seasonalValue(t, random);
        }
        // Only the seasonal lag 12 is supplied; the assertions below show that the fit itself
        // chose one seasonal difference at that lag.
        final ARIMAFitDetails fit = new ARIMA().fitARIMA(series,
                hk().setSeasonalARIMAControls(new ARIMAControls[]{new ARIMAControls().setLag(12)}), h);

        assertEquals(n + h, fit.getForecasts().length);
        assertEquals(1, fit.getSeasonalARIMAControls().length);
        assertEquals(12, fit.getSeasonalARIMAControls()[0].getLag());
        assertEquals(1, fit.getSeasonalARIMAControls()[0].getOrderForDifferencing());
        assertTrue(fit.getArimaModelString().contains(")[12]"), fit.getArimaModelString());
        // Each of the 12 forecasts must lie within 3 of the noiseless curve, about three standard
        // deviations of the unit noise, which no model can predict.
        for (int i = 0; i < h; i++) {
            assertEquals(seasonalValue(n + i, null), fit.getForecasts()[n + i], 3.0, "forecast " + i);
        }
        // An RMSE under 1.5 against unit Gaussian noise means that the in-sample errors are little
        // more than the noise once trend and season are fitted.
        assertTrue(fit.getPerformanceIndicators().getRMSE() < 1.5);
    }

    @Test
    public void ar1SeriesGivesFirstOrderModelAndRefitsOnItsOrders() throws MLException {
        final double[] series = ar1(200);
        final ARIMAFitDetails fit = new ARIMA().fitARIMA(series, hk(), 20);

        final ARIMAControls orders = fit.getSimpleARIMAControls();
        assertEquals(1, orders.getOrderForAutoRegression());
        assertEquals(0, orders.getOrderForDifferencing());
        assertEquals(0, orders.getOrderForMovingAverage());
        assertEquals(0, fit.getSeasonalARIMAControls().length);
        assertTrue(fit.getArimaModelString().startsWith("ARIMA(1,0,0) with non-zero mean; ar1=0.6"), fit.getArimaModelString());
        // the forecast starts near the last value and decays towards the mean 10
        final double last = series[series.length - 1];
        final double[] estimates = fit.getForecasts();
        // With the fitted coefficient near 0.6, the first forecast at index 200 keeps about 0.6 of
        // the last deviation, so it lies closer to 10 than the last value. After 20 steps 0.6^20
        // is below 1e-4, so index 219 sits at the mean within 0.5.
        assertTrue(Math.abs(estimates[200] - 10.0) < Math.abs(last - 10.0));
        assertEquals(10.0, estimates[219], 0.5);

        // the stored orders refit on default parameters: neither trend differencing nor
        // HK_Algorithm is set, so the handler's order checks pass, and the orders stay
        final ARIMAParameters reuse = new ARIMAParameters().setSimpleARIMAControls(orders).setSeasonalARIMAControls(fit.getSeasonalARIMAControls());
        assertTrue(!reuse.isTrendDifferencing() && reuse.getOptimizationStrategy() != ARIMAParameters.OptimizationStrategy.HK_Algorithm);
        final ARIMAFitDetails refit = new ARIMA().fitARIMA(series, reuse, 5);
        assertEquals(1, refit.getSimpleARIMAControls().getOrderForAutoRegression());
        assertEquals(0, refit.getSimpleARIMAControls().getOrderForMovingAverage());
    }

    @Test
    public void unfittableInputIsMLException() {
        final ARIMA arima = new ARIMA();
        // Each input is refused with MLException rather than another exception type: only two
        // points; a NaN; a negative value while setUseLog(true) asks for logarithms; a
        // differencing order of 5 on six points.
        assertThrows(MLException.class, () -> arima.fitARIMA(new double[]{1.0, 2.0}, hk(), 3));
        assertThrows(MLException.class, () -> arima.fitARIMA(new double[]{1.0, Double.NaN, 3.0, 4.0, 5.0}, hk(), 3));
        assertThrows(MLException.class, () -> arima.fitARIMA(new double[]{1.0, -2.0, 3.0, 4.0, 5.0, 6.0}, hk().setUseLog(true), 3));
        assertThrows(MLException.class, () -> arima.fitARIMA(new double[]{1.0, 2.0, 4.0, 3.0, 5.0, 6.0},
                new ARIMAParameters().setSimpleARIMAControls(new ARIMAControls().setOrderForDifferencing(5)), 3));
    }

    @Test
    public void autoCorrelationAnalysisFindsTheAROrder() throws MLException {
        final Random random = new Random(1);
        final double[] series = new double[300];
        double x1 = 0.0, x2 = 0.0;
        for (int t = 0; t < series.length; t++) {
            // x1 and x2 hold the previous two values, so series[t] = 0.5 y(t-1) + 0.3 y(t-2) +
            // e(t). This is a stationary AR(2), whose partial autocorrelation cuts off after lag
            // 2.
            series[t] = 0.5 * x1 + 0.3 * x2 + random.nextGaussian();
            x2 = x1;
            x1 = series[t];
        }
        final AutoCorrelationAnalysis analysis = new AutoCorrelationAnalysis();
        // The autocorrelation and covariance plots are filled before the AR and MA orders are
        // optimised on the same series. The AR order found must equal the 2 lags that generated
        // the data.
        analysis.populateAutoCorrelationAndCovariancePlots(series);
        analysis.optimizeOrdersForARandMA(series);
        assertEquals(2, analysis.getOptimalOrderForAutoRegression());
    }
}
