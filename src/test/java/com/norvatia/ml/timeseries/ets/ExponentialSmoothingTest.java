/*
 * Checks how exponential smoothing picks a model and smoothing coefficients with bestFitETS: on a
 * noisy straight line, and on a trending series with a season of 12. Each fit returns the n
 * in-sample estimates followed by the horizon's forecasts. The second test shows that a season
 * frequency gates the seasonal models. With frequency 1 a list of only seasonal models is refused
 * with BAD_REQUEST, and a single seasonal model cannot forecast without a frequency. A mixed list
 * falls back to SIMPLE_ES.
 */
package com.norvatia.ml.timeseries.ets;

import static org.junit.jupiter.api.Assertions.*;

import com.norvatia.ml.timeseries.ets.ETSParameters.ETSModel;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

public class ExponentialSmoothingTest {

	private static double line(int t) {
		return 50 + 2 * t;
	}

	private static double wave(int t) {
		return 100 + 0.5 * t + 10 * Math.sin(2 * Math.PI * t / 12);
	}

	@Test
	public void fitsTrendAndSeasonAndForecastsAlongTheSeries() throws MLException {
		Random random = new Random(7);
		double[] trending = new double[60];
		// Slope 2 plus unit noise from seed 7; the same Random then feeds the seasonal series, so
		// both series depend on this order of draws.
		for (int t = 0; t < 60; t++) trending[t] = line(t) + random.nextGaussian();
		ETSParameters shared = new ETSParameters();
		// shared is passed in, but the fit reports its coefficients in its own ETSParameters, read
		// back through getETSParameters.
		ETSFitDetails trendFit = new ExponentialSmoothing().bestFitETS(trending, shared, 6);
		assertTrue(Arrays.asList(ETSParameters.getPureTrendModels()).contains(trendFit.getETSModel()));
		assertNotEquals(ETSModel.SIMPLE_ES, trendFit.getETSModel());
		assertEquals(66, trendFit.getEstimate().length);
		for (int h = 0; h < 6; h++) assertEquals(line(60 + h), trendFit.getEstimate()[60 + h], 3.0);
		// the coefficients were optimised on a copy: the shared instance stays unset
		assertNull(shared.getLevelSmoothingCoefficient());
		ETSParameters fitted = trendFit.getETSParameters();
		// Optimised level coefficients are kept within 0.01 and 0.99.
		assertTrue(fitted.getLevelSmoothingCoefficient() >= 0.01 && fitted.getLevelSmoothingCoefficient() <= 0.99);
		// horizon 0, as the optimiser scores, gives the n in-sample estimates of the fit
		assertArrayEquals(Arrays.copyOf(trendFit.getEstimate(), 60), new ExponentialSmoothing().forecastByETS(trending, fitted, 0), 1e-9);
		// An RMSE within 0.3 of 1, the noise level, checks that the in-sample errors are about the
		// noise alone.
		assertEquals(trendFit.getPerformanceIndicators().getRMSE(), 1.0, 0.3);

		double[] seasonal = new double[72];
		for (int t = 0; t < 72; t++) seasonal[t] = wave(t) + random.nextGaussian();
		// Frequency 12 lets the seasonal models compete, and the 12-step horizon covers one full
		// period of wave.
		ETSFitDetails seasonFit = new ExponentialSmoothing().bestFitETS(seasonal, new ETSParameters().setFrequency(12), 12);
		assertTrue(ETSParameters.SEASONAL_MODELS.contains(seasonFit.getETSModel()));
		assertNotNull(seasonFit.getETSParameters().getSeasonalSmoothingCoefficient());
		// The tolerance of 2.5 is looser than the 10-unit seasonal swing, so a forecast that
		// missed the season would fail.
		for (int h = 0; h < 12; h++) assertEquals(wave(72 + h), seasonFit.getEstimate()[72 + h], 2.5);
	}

	@Test
	public void refusesSeasonalModelsWithoutASeason() throws MLException {
		double[] series = new double[40];
		for (int t = 0; t < 40; t++) series[t] = wave(t);
		// Frequency 1 leaves no season, and this list holds seasonal models only, so nothing can
		// be fitted.
		ETSParameters seasonalOnly = new ETSParameters().setFrequency(1).setModels(ETSParameters.getPureSeasonalModelsWithoutSimpleES());
		MLException refused = assertThrows(MLException.class, () -> new ExponentialSmoothing().bestFitETS(series, seasonalOnly, 3));
		assertEquals(StatusCode.BAD_REQUEST, refused.getStatusCode());
		// A seasonal model with its coefficients given still fails in forecastByETS when no
		// frequency is set.
		assertThrows(MLException.class, () -> new ExponentialSmoothing().forecastByETS(series,
				new ETSParameters().setModels(new ETSModel[]{ETSModel.SIMPLE_ADDITIVE_SEASON_ES}).setLevelSmoothingCoefficient(0.5).setSeasonalSmoothingCoefficient(0.5), 3));
		// in a mixed list only the seasonal models drop out
		ETSFitDetails fit = new ExponentialSmoothing().bestFitETS(series, new ETSParameters().setModels(ETSParameters.getPureSeasonalModels()), 3);
		assertEquals(ETSModel.SIMPLE_ES, fit.getETSModel());
	}
}
