/*
 * Setters check each coefficient's range and return this, so calls can be chained. The fit works
 * on a copy made per model, and so leaves the caller's instance unchanged. The model flags drive
 * the fixed seasonal set and the model lists that the static helpers hand out. The other code in
 * the package reads the trend, damped and season flags straight off the enum, because they have no
 * getters.
 */
package com.norvatia.ml.timeseries.ets;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Models to try and coefficients for exponential smoothing. A coefficient left null is unset and
 * gets optimised by the fit; a set one is kept as given. Frequency 0 means non-seasonal.
 */
public class ETSParameters {

	/**
	 * Trend part (N none, A additive, M multiplicative, B Brown's linear), whether the trend is
	 * damped, and season part (N none, A additive, M multiplicative) of each model.
	 */
	public static enum ETSModel {
		SIMPLE_ES('N', false, 'N'),
		BROWNS_LINEAR_ES('B', false, 'N'),
		HOLTS_ADDITIVE_DOUBLE_ES('A', false, 'N'),
		HOLTS_ADDITIVE_DAMPED_TREND_ES('A', true, 'N'),
		HOLTS_MULTIPLICATIVE_DOUBLE_ES('M', false, 'N'),
		HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES('M', true, 'N'),
		SIMPLE_ADDITIVE_SEASON_ES('N', false, 'A'),
		SIMPLE_MULTIPLICATIVE_SEASON_ES('N', false, 'M'),
		ADDITIVE_TREND_ADDITIVE_SEASON_ES('A', false, 'A'),
		ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES('A', false, 'M'),
		ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES('A', true, 'A'),
		ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES('A', true, 'M'),
		MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES('M', false, 'A'),
		MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES('M', false, 'M'),
		MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES('M', true, 'A'),
		MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES('M', true, 'M');

		/**
		 * ExponentialSmoothing reads these three fields directly, for example eachModel.trend ==
		 * 'M', to choose its formulas, checks and coefficient counts.
		 */
		final char trend;
		final boolean damped;
		final char season;

		ETSModel(char trend, boolean damped, char season) {
			this.trend = trend;
			this.damped = damped;
			this.season = season;
		}
	}

	/**
	 * Error messages for a missing coefficient use these constant names, and ExponentialSmoothing
	 * lists the unset ones with them to pick what the optimiser must fit.
	 */
	public static enum MODEL_PARAMETER {
		LEVEL_SMOOTHING_COEFFICIENT, TREND_SMOOTHING_COEFFICIENT, SEASONAL_SMOOTHING_COEFFICIENT, DAMPENING_COEFFICIENT
	}

	/**
	 * Holds the ten models whose season is 'A' or 'M'.
	 */
	public static final Set<ETSModel> SEASONAL_MODELS;
	static {
		EnumSet<ETSModel> seasonalModels = EnumSet.noneOf(ETSModel.class);
		// The set is built from the season flag rather than listed by hand, so adding an enum
		// constant keeps it correct.
		for (ETSModel eachModel : ETSModel.values()) if (eachModel.season != 'N') seasonalModels.add(eachModel);
		// The unmodifiable wrapper stops callers from adding or removing models from the shared
		// set.
		SEASONAL_MODELS = Collections.unmodifiableSet(seasonalModels);
	}

	/**
	 * The coefficients are boxed Doubles so that null (unset) can be told apart from an explicit
	 * 0.0.
	 */
	private Double levelSmoothingCoefficient = null;
	private Double trendSmoothingCoefficient = null;
	private Double seasonalSmoothingCoefficient = null;
	private Double dampeningCoefficient = null;
	private int frequency = 0;
	/**
	 * All models is the default, so a caller who never calls setModels fits every model.
	 */
	private ETSModel[] models = ETSModel.values();

	/** Models with both a trend and a season. */
	public static ETSModel[] getCombinedModels() {
		// Each call builds a fresh array, so a caller may change the result without affecting
		// later calls.
		return new ETSModel[]{ETSModel.ADDITIVE_TREND_ADDITIVE_SEASON_ES, ETSModel.ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES,
				ETSModel.ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, ETSModel.ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES,
				ETSModel.MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES, ETSModel.MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES,
				ETSModel.MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, ETSModel.MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES};
	}

	/** Models without a season: simple ES and the trend models. */
	public static ETSModel[] getPureTrendModels() {
		return new ETSModel[]{ETSModel.SIMPLE_ES, ETSModel.BROWNS_LINEAR_ES, ETSModel.HOLTS_ADDITIVE_DOUBLE_ES, ETSModel.HOLTS_ADDITIVE_DAMPED_TREND_ES,
				ETSModel.HOLTS_MULTIPLICATIVE_DOUBLE_ES, ETSModel.HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES};
	}

	/** Models without a trend: simple ES and the season models. */
	public static ETSModel[] getPureSeasonalModels() {
		return new ETSModel[]{ETSModel.SIMPLE_ES, ETSModel.SIMPLE_ADDITIVE_SEASON_ES, ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES};
	}

	public static ETSModel[] getPureSeasonalModelsWithoutSimpleES() {
		return new ETSModel[]{ETSModel.SIMPLE_ADDITIVE_SEASON_ES, ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES};
	}

	public ETSParameters() {
	}

	/** A copy the fit may overwrite without touching the shared instance. */
	ETSParameters copy() {
		ETSParameters copy = new ETSParameters();
		copy.levelSmoothingCoefficient = levelSmoothingCoefficient;
		copy.trendSmoothingCoefficient = trendSmoothingCoefficient;
		copy.seasonalSmoothingCoefficient = seasonalSmoothingCoefficient;
		copy.dampeningCoefficient = dampeningCoefficient;
		copy.frequency = frequency;
		// The models array is shared by reference rather than cloned. bestFitETS then replaces it
		// with a one-model array through setModels, which leaves the original's array as it was.
		copy.models = models;
		return copy;
	}

	/** Smoothing coefficients lie in [0, 1]; dampening in (0, 1]. */
	private static double checkCoefficient(String name, double value, boolean dampening) throws MLException {
		// The negated form also rejects NaN, because every comparison with NaN is false. For
		// example, 0.0 passes for a smoothing coefficient but fails for dampening, while 1.0
		// passes for both.
		if (!(value <= 1.0 && (dampening ? value > 0.0 : value >= 0.0))) {
			throw new MLException(StatusCode.BAD_REQUEST, name + " " + value + " out of range !", null);
		}
		return value;
	}

	public Double getLevelSmoothingCoefficient() {
		return levelSmoothingCoefficient;
	}

	public ETSParameters setLevelSmoothingCoefficient(double levelSmoothingCoefficient) throws MLException {
		// The name passed matches the MODEL_PARAMETER constant, so range errors and not-set errors
		// name the coefficient the same way.
		this.levelSmoothingCoefficient = checkCoefficient("LEVEL_SMOOTHING_COEFFICIENT", levelSmoothingCoefficient, false);
		return this;
	}

	public Double getTrendSmoothingCoefficient() {
		return trendSmoothingCoefficient;
	}

	public ETSParameters setTrendSmoothingCoefficient(double trendSmoothingCoefficient) throws MLException {
		this.trendSmoothingCoefficient = checkCoefficient("TREND_SMOOTHING_COEFFICIENT", trendSmoothingCoefficient, false);
		return this;
	}

	public Double getSeasonalSmoothingCoefficient() {
		return seasonalSmoothingCoefficient;
	}

	public ETSParameters setSeasonalSmoothingCoefficient(double seasonalSmoothingCoefficient) throws MLException {
		this.seasonalSmoothingCoefficient = checkCoefficient("SEASONAL_SMOOTHING_COEFFICIENT", seasonalSmoothingCoefficient, false);
		return this;
	}

	public Double getDampeningCoefficient() {
		return dampeningCoefficient;
	}

	public ETSParameters setDampeningCoefficient(double dampeningCoefficient) throws MLException {
		this.dampeningCoefficient = checkCoefficient("DAMPENING_COEFFICIENT", dampeningCoefficient, true);
		return this;
	}

	public int getFrequency() {
		return frequency;
	}

	/**
	 * The value is not checked here. ExponentialSmoothing rejects a frequency of 1 or below, and a
	 * series shorter than two seasons, only for the seasonal models it tries.
	 */
	public ETSParameters setFrequency(int frequency) {
		this.frequency = frequency;
		return this;
	}

	/** Never null: all models unless set. */
	public ETSModel[] getModels() {
		return models;
	}

	public ETSParameters setModels(ETSModel[] models) {
		// Null resets to every model, which keeps getModels non-null. An empty array is stored as
		// given, and bestFitETS then has nothing to fit.
		this.models = (models == null) ? ETSModel.values() : models;
		return this;
	}
}
