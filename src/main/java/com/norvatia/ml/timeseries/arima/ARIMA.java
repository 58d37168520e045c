/*
 * Fits a seasonal ARIMA model to one series and returns in-sample estimates followed by forecasts.
 * fitARIMA picks the seasonal differencing order with seasonalStrength and the regular order with
 * repeated kpss tests. It differences the series, then hands the result to a Search that fits
 * Model candidates, caches each one by its orders and constant flag, and keeps the lowest AICc.
 * integrate then undoes the differencing on the winner's one-step fits and forecasts, and
 * modelString describes the model. A Model's residuals, mean, expanded polynomials and parameters
 * are overwritten by every sumOfSquares call, so forecast first re-evaluates at the stored
 * parameters.
 */
package com.norvatia.ml.timeseries.arima;

import com.norvatia.ml.timeseries.utils.PerformanceIndicators;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.exception.MathIllegalStateException;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;
import org.apache.commons.math3.stat.StatUtils;

/**
 * Seasonal ARIMA(p,d,q)(P,D,Q)[s] fitted by conditional sum of squares.
 * <p>
 * Order of work: log (optional), seasonal differencing order D (given, else 1 when the seasonal
 * strength of a classical decomposition exceeds 0.64), regular differencing order d (1 with trend
 * differencing, else given, else KPSS tests at 5 % until stationary), then the AR and MA orders
 * (given, else searched by AICc with the parameters' OptimizationStrategy). A constant (mean, or
 * drift after one difference) is tried only when allowed and d + D is at most 1. Only the first
 * seasonal control is used.
 * <p>
 * The differenced series w follows phi(B) Phi(B^s) (w - mu) = theta(B) Theta(B^s) e, with presample
 * values taken as zero, so every candidate is scored on the same points. Coefficients minimise the
 * sum of squared residuals (Nelder-Mead) inside the stationary and invertible region.
 */
public class ARIMA {

    /**
     * Upper bounds used when a max control leaves the matching order null; the KPSS loop stops
     * after DEFAULT_MAX_DIFFERENCING regular differences.
     */
    private static final int DEFAULT_MAX_DIFFERENCING = 2;
    private static final int DEFAULT_MAX_SEASONAL_DIFFERENCING = 1;
    private static final int DEFAULT_MAX_AUTOREGRESSION = 5;
    private static final int DEFAULT_MAX_MOVING_AVERAGE = 5;
    /**
     * Default bound for both the seasonal AR and seasonal MA order when the seasonal max control
     * leaves them null.
     */
    private static final int DEFAULT_MAX_SEASONAL_ORDER = 2;
    // the grid search tries only models with p + q + P + Q up to this
    private static final int MAX_GRID_ORDER = 5;
    /**
     * A KPSS statistic above this value rejects level stationarity, so the series is differenced
     * once more.
     */
    private static final double KPSS_CRITICAL_VALUE = 0.463;
    /**
     * When D is not given, one seasonal difference is taken only if the decomposition's strength
     * exceeds this value.
     */
    private static final double SEASONAL_STRENGTH_THRESHOLD = 0.64;

    public ARIMA() {
    }

    /**
     * Fits the series and forecasts forecastPoints ahead. Failures (bad input, too short a series,
     * no fittable model) are MLException.
     */
    public ARIMAFitDetails fitARIMA(final double[] series, final ARIMAParameters parameters, final int forecastPoints) throws MLException {
        TimeSeriesUtils.preCheckTimeSeries(series);
        if (forecastPoints < 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "Forecast points should not be negative !", null);
        }
        final int n = series.length;
        // Working copy, so the log transform leaves the caller's array alone; the untouched series
        // is passed to PerformanceIndicators as the actual values.
        final double[] y = series.clone();
        if (parameters.isUseLog()) {
            for (int t = 0; t < n; t++) {
                // The log of zero or a negative value is undefined, so the first such point aborts
                // the fit.
                if (y[t] <= 0) {
                    throw new MLException(StatusCode.BAD_REQUEST, "Log transformation needs a positive series !", null);
                }
                y[t] = Math.log(y[t]);
            }
        }

        // A missing control becomes an empty one, so every order reads as null (searched) and
        // every bound falls back to its default.
        final ARIMAControls simple = orEmpty(parameters.getSimpleARIMAControls());
        final ARIMAControls maxSimple = orEmpty(parameters.getMaxSimpleARIMAControls());
        ARIMAControls seasonal = null;
        ARIMAControls maxSeasonal = null;
        int lag = 0;
        if (parameters.isDoSeasonalARIMA()) {
            seasonal = first(parameters.getSeasonalARIMAControls());
            maxSeasonal = first(parameters.getMaxSeasonalARIMAControls());
            // The season length comes from the seasonal control, else from the seasonal max
            // control, else 0; only index 0 of either array is read.
            lag = seasonal != null ? seasonal.getLag() : (maxSeasonal != null ? maxSeasonal.getLag() : 0);
        }
        // A lag of 0 or 1 means no seasonal model: both seasonal controls become null, and P and Q
        // are pinned to 0 below.
        final boolean seasonalModel = lag > 1;
        seasonal = seasonalModel ? orEmpty(seasonal) : null;
        maxSeasonal = seasonalModel ? orEmpty(maxSeasonal) : null;

        // seasonal differencing
        int seasonalDifferencing = 0;
        if (seasonalModel) {
            // A given D is used as is, even when it exceeds the seasonal maximum; a seasonal
            // maximum of 0 disables the automatic choice.
            if (seasonal.getOrderForDifferencing() != null) {
                seasonalDifferencing = seasonal.getOrderForDifferencing();
            } else if (orDefault(maxSeasonal.getOrderForDifferencing(), DEFAULT_MAX_SEASONAL_DIFFERENCING) > 0
                    && seasonalStrength(y, lag) > SEASONAL_STRENGTH_THRESHOLD) {
                seasonalDifferencing = 1;
            }
        }
        double[] w = y;
        // Each seasonal difference shortens the series by one season, e.g. 48 monthly points with
        // lag 12 leave 36.
        for (int i = 0; i < seasonalDifferencing; i++) {
            w = difference(w, lag);
        }
        // regular differencing
        int differencing = 0;
        // Trend differencing overrides any given or searched d.
        if (parameters.isTrendDifferencing()) {
            differencing = 1;
        } else if (simple.getOrderForDifferencing() != null) {
            differencing = simple.getOrderForDifferencing();
        } else {
            final int maxDifferencing = orDefault(maxSimple.getOrderForDifferencing(), DEFAULT_MAX_DIFFERENCING);
            // The tests run on a scratch copy; w itself is differenced once, in the loop below,
            // after d is settled.
            double[] x = w;
            // E.g. a straight-line trend gives a large statistic; after one difference it is
            // constant, its statistic is 0, and the loop ends with d = 1. Fewer than four points
            // stop the testing.
            while (differencing < maxDifferencing && x.length > 3 && kpss(x) > KPSS_CRITICAL_VALUE) {
                x = difference(x, 1);
                differencing++;
            }
        }
        for (int i = 0; i < differencing; i++) {
            w = difference(w, 1);
        }
        // Every difference removes points, and at least three must remain for a fit.
        if (w.length < 3) {
            throw new MLException(StatusCode.BAD_REQUEST, "Series too short for ARIMA with d = " + differencing + ", D = " + seasonalDifferencing + " !", null);
        }

        // orders: fixed[i] < 0 means searched, bounded by max[i]; order is p, q, P, Q
        final int[] fixed = {
            orDefault(simple.getOrderForAutoRegression(), -1), orDefault(simple.getOrderForMovingAverage(), -1),
            seasonalModel ? orDefault(seasonal.getOrderForAutoRegression(), -1) : 0,
            seasonalModel ? orDefault(seasonal.getOrderForMovingAverage(), -1) : 0};
        // Bounds only limit searched orders; a non-seasonal model gets P and Q bounds of 0, which
        // match the fixed zeros above.
        final int[] max = {
            orDefault(maxSimple.getOrderForAutoRegression(), DEFAULT_MAX_AUTOREGRESSION), orDefault(maxSimple.getOrderForMovingAverage(), DEFAULT_MAX_MOVING_AVERAGE),
            seasonalModel ? orDefault(maxSeasonal.getOrderForAutoRegression(), DEFAULT_MAX_SEASONAL_ORDER) : 0,
            seasonalModel ? orDefault(maxSeasonal.getOrderForMovingAverage(), DEFAULT_MAX_SEASONAL_ORDER) : 0};
        // With d + D = 0 the constant is a mean; with one difference it acts as drift. Two or more
        // differences never get a constant.
        final boolean constantAllowed = parameters.isUseConstant() && differencing + seasonalDifferencing <= 1;

        // A lag of at least 1 keeps the seasonal powers B^(s j) valid; without a seasonal model P
        // and Q are 0, so it has no effect.
        final Search search = new Search(w, Math.max(lag, 1), fixed, max, constantAllowed);
        // Any strategy other than HK_Algorithm, including GRID_SEARCH, runs the exhaustive grid.
        final Model best = parameters.getOptimizationStrategy() == ARIMAParameters.OptimizationStrategy.HK_Algorithm
                ? search.stepwise() : search.grid();
        // Null means every candidate was out of bounds, had too few points for its AICc, or failed
        // to converge.
        if (best == null) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "No ARIMA model could be fitted to the series !", null);
        }

        // Integration runs on y, the possibly logged series, because the model was fitted on that
        // scale; the exponential is applied afterwards.
        final double[] estimates = integrate(y, best, differencing, seasonalDifferencing, Math.max(lag, 1), forecastPoints);
        if (parameters.isUseLog()) {
            for (int t = 0; t < estimates.length; t++) {
                estimates[t] = Math.exp(estimates[t]);
            }
        }
        // A seasonal lag whose chosen model has D, P and Q all 0 is reported as non-seasonal:
        // empty seasonal controls and no seasonal term in the model string.
        final boolean seasonalPart = seasonalModel && seasonalDifferencing + best.orders[2] + best.orders[3] > 0;
        // Counts the estimated coefficients, including the constant but not the variance, which
        // the AICc in Model.fit does add.
        final int coefficients = best.orders[0] + best.orders[1] + best.orders[2] + best.orders[3] + (best.constant ? 1 : 0);
        final PerformanceIndicators performanceIndicators = new PerformanceIndicators(series, estimates, seasonalPart, coefficients);

        // The returned controls hold every chosen order, so they can be passed back as given
        // orders for a refit.
        final ARIMAControls simpleControls = new ARIMAControls().setOrderForDifferencing(differencing)
                .setOrderForAutoRegression(best.orders[0]).setOrderForMovingAverage(best.orders[1]);
        final ARIMAControls[] seasonalControls = seasonalPart
                ? new ARIMAControls[]{new ARIMAControls().setLag(lag).setOrderForDifferencing(seasonalDifferencing)
                        .setOrderForAutoRegression(best.orders[2]).setOrderForMovingAverage(best.orders[3])}
                : new ARIMAControls[0];
        return new ARIMAFitDetails(estimates, performanceIndicators, simpleControls, seasonalControls,
                modelString(best, differencing, seasonalDifferencing, seasonalPart ? lag : 0, parameters.isUseLog()));
    }

    /**
     * Fitted points (y minus the one-step residual; the first d + sD points, which have no
     * prediction, keep their value) followed by the forecasts, on the fitted (possibly log) scale.
     */
    private static double[] integrate(final double[] y, final Model model, final int d, final int seasonalD, final int lag, final int h) {
        // (1 - B)^d (1 - B^s)^D as coefficients of B^0 .. B^r
        double[] delta = {1.0};
        // Builds the differencing operator. E.g. d = 1, D = 1, lag 12 gives (1 - B)(1 - B^12) = 1
        // - B - B^12 + B^13, so r = 13.
        for (int i = 0; i < d; i++) {
            delta = multiply(delta, 1);
        }
        for (int i = 0; i < seasonalD; i++) {
            delta = multiply(delta, lag);
        }
        // r is the number of points differencing removed, so w has n - r points and w[t - r] lines
        // up with y[t].
        final int r = delta.length - 1;
        final int n = y.length;
        final double[] wForecast = model.forecast(h);
        final double[] all = new double[n + h];
        System.arraycopy(y, 0, all, 0, n);
        final double[] estimates = new double[n + h];
        for (int t = 0; t < n + h; t++) {
            if (t < r) {
                estimates[t] = y[t];
                continue;
            }
            // Inverts w_t = sum delta[l] y_(t-l) with delta[0] = 1. E.g. with d = 1, estimate_t =
            // fitted w_t + y_(t-1). In-sample steps use the model's one-step fit w - residual.
            double value = t < n ? model.w[t - r] - model.residuals[t - r] : wForecast[t - n];
            for (int l = 1; l <= r; l++) {
                value -= delta[l] * all[t - l];
            }
            estimates[t] = value;
            // Only forecasts are written back: in-sample estimates build on observed values, while
            // each forecast builds on earlier forecasts.
            if (t >= n) {
                all[t] = value;
            }
        }
        return estimates;
    }

    /** Multiplies a polynomial in B by (1 - B^lag). */
    private static double[] multiply(final double[] polynomial, final int lag) {
        // E.g. {1} with lag 1 gives {1, -1}; multiplying that by lag 12 gives 1, -1 at powers 0, 1
        // and -1, +1 at powers 12, 13.
        final double[] result = new double[polynomial.length + lag];
        for (int i = 0; i < polynomial.length; i++) {
            result[i] += polynomial[i];
            result[i + lag] -= polynomial[i];
        }
        return result;
    }

    private static String modelString(final Model model, final int d, final int seasonalD, final int lag, final boolean log) {
        final StringBuilder text = new StringBuilder(log ? "log " : "");
        text.append("ARIMA(").append(model.orders[0]).append(',').append(d).append(',').append(model.orders[1]).append(')');
        if (lag > 1) {
            text.append('(').append(model.orders[2]).append(',').append(seasonalD).append(',').append(model.orders[3]).append(")[").append(lag).append(']');
        }
        // The constant is labelled a mean for an undifferenced series and drift otherwise,
        // matching how it is described.
        final String constantName = d + seasonalD == 0 ? "mean" : "drift";
        if (model.constant) {
            text.append(d + seasonalD == 0 ? " with non-zero mean" : " with drift");
        }
        final String[] names = {"ar", "ma", "sar", "sma"};
        // "; " precedes the first coefficient and ", " every later one, including the constant.
        String separator = "; ";
        int index = 0;
        // Parameters are read in Model's layout (ar, ma, sar, sma), so index then points at the
        // constant, which is stored last.
        for (int part = 0; part < 4; part++) {
            for (int i = 1; i <= model.orders[part]; i++) {
                text.append(separator).append(names[part]).append(i).append('=').append(round(model.parameters[index++]));
                separator = ", ";
            }
        }
        if (model.constant) {
            text.append(separator).append(constantName).append('=').append(round(model.parameters[index]));
        }
        text.append("; sigma^2=").append(round(model.sigma2)).append("; AICc=").append(round(model.aicc));
        return text.toString();
    }

    private static double round(final double value) {
        // Rounds to four decimals, e.g. 0.70123 becomes 0.7012.
        return Math.round(value * 10000.0) / 10000.0;
    }

    private static double[] difference(final double[] x, final int lag) {
        // A lag at or beyond the length gives an empty array instead of a negative size. E.g. {1,
        // 4, 9} with lag 1 gives {3, 5}.
        final double[] result = new double[Math.max(x.length - lag, 0)];
        for (int t = 0; t < result.length; t++) {
            result[t] = x[t + lag] - x[t];
        }
        return result;
    }

    /** KPSS level-stationarity statistic with the short Newey-West lag, trunc(4 (n/100)^0.25). */
    private static double kpss(final double[] x) {
        final int n = x.length;
        double mean = 0.0;
        for (double value : x) {
            mean += value / n;
        }
        final double[] e = new double[n];
        // numerator sums the squared partial sums of the deviations; variance starts as the lag-0
        // sum of squares.
        double partialSum = 0.0, numerator = 0.0, variance = 0.0;
        for (int t = 0; t < n; t++) {
            e[t] = x[t] - mean;
            partialSum += e[t];
            numerator += partialSum * partialSum;
            variance += e[t] * e[t];
        }
        // E.g. n = 100 gives 4 lags; n = 20 gives trunc(4 * 0.669) = 2. The lag count is capped at
        // n - 1.
        final int lags = Math.min((int) (4 * Math.pow(n / 100.0, 0.25)), n - 1);
        for (int k = 1; k <= lags; k++) {
            double covariance = 0.0;
            for (int t = k; t < n; t++) {
                covariance += e[t] * e[t - k];
            }
            // Bartlett weights 1 - k/(lags + 1) shrink the longer autocovariances into the
            // long-run variance.
            variance += 2.0 * (1.0 - k / (lags + 1.0)) * covariance;
        }
        // The statistic is sum S_t^2 / (n^2 times the long-run variance).
        variance /= n;
        // a constant series is stationary
        return variance > 0 ? numerator / ((double) n * n * variance) : 0.0;
    }

    /**
     * Seasonal strength max(0, 1 - var(remainder) / var(detrended)) of a classical decomposition
     * (centred moving-average trend, mean seasonal index per position). Needs two full seasons.
     */
    private static double seasonalStrength(final double[] y, final int lag) {
        final int n = y.length;
        final int half = lag / 2;
        // Fewer than 2 * lag + 1 points count as no seasonality, so no seasonal difference is
        // taken.
        if (n < 2 * lag + 1) {
            return 0.0;
        }
        // half points are lost at each end of the moving average, e.g. lag 12 on 48 points leaves
        // 36.
        final double[] detrended = new double[n - 2 * half];
        final double[] index = new double[lag];
        final int[] count = new int[lag];
        for (int t = half; t < n - half; t++) {
            double trend = 0.0;
            for (int k = -half; k <= half; k++) {
                // an even lag takes half weights at both ends (2 x lag moving average)
                final double weight = (lag % 2 == 0 && Math.abs(k) == half) ? 0.5 : 1.0;
                trend += weight * y[t + k];
            }
            // The weights add up to lag in both the even and odd case, so dividing by lag gives
            // the average.
            detrended[t - half] = y[t] - trend / lag;
            // Values are grouped by position within the season, t % lag, using the index in the
            // original series.
            index[t % lag] += detrended[t - half];
            count[t % lag]++;
        }
        double indexMean = 0.0;
        for (int i = 0; i < lag; i++) {
            // Each position has at least one value, because the trimmed range holds at least lag +
            // 1 points.
            index[i] /= count[i];
            indexMean += index[i] / lag;
        }
        final double[] remainder = new double[detrended.length];
        for (int t = half; t < n - half; t++) {
            // Indices are centred on their mean, so the seasonal component sums to zero over one
            // season.
            remainder[t - half] = detrended[t - half] - (index[t % lag] - indexMean);
        }
        final double detrendedVariance = StatUtils.populationVariance(detrended);
        // E.g. a remainder variance at 20 % of the detrended variance gives strength 0.8, above
        // 0.64. A flat detrended series gives 0.
        return detrendedVariance > 0 ? Math.max(0.0, 1.0 - StatUtils.populationVariance(remainder) / detrendedVariance) : 0.0;
    }


    /**
     * True when 1 - c1 z - ... - ck z^k has all roots outside the unit circle (step-down
     * recursion: every reflection coefficient inside (-1, 1)).
     */
    private static boolean isStationary(final double[] c) {
        double[] a = c.clone();
        // An empty coefficient array skips the loop and counts as stationary, so order 0 is always
        // admissible.
        for (int k = a.length; k >= 1; k--) {
            final double reflection = a[k - 1];
            // Written with a negation so that a NaN coefficient is rejected as well.
            if (!(Math.abs(reflection) < 1.0)) {
                return false;
            }
            final double[] b = new double[k - 1];
            for (int j = 1; j < k; j++) {
                // E.g. {0.5, 0.3}: the reflection is 0.3, and the remaining coefficient is (0.5 +
                // 0.15) / 0.91 ≈ 0.714, which lies inside (-1, 1), so the polynomial is
                // stationary.
                b[j - 1] = (a[j - 1] + reflection * a[k - j - 1]) / (1.0 - reflection * reflection);
            }
            a = b;
        }
        return true;
    }

    private static ARIMAControls orEmpty(final ARIMAControls controls) {
        return controls != null ? controls : new ARIMAControls();
    }

    private static ARIMAControls first(final ARIMAControls[] controls) {
        // Only the first seasonal part is ever read; further entries are ignored.
        return controls != null && controls.length > 0 ? controls[0] : null;
    }

    private static int orDefault(final Integer value, final int defaultValue) {
        return value != null ? value : defaultValue;
    }

    /** Order search over one differenced series; fitted candidates are cached by their orders. */
    private static final class Search {

        private final double[] w;
        private final int lag;
        private final int[] fixed;
        private final int[] max;
        private final boolean constantAllowed;
        /**
         * Keyed by orders and constant flag. Failed fits are stored as null too, so the search
         * never refits them; stepwise revisits get back the same instance.
         */
        private final Map<String, Model> fitted = new HashMap<>();

        Search(final double[] w, final int lag, final int[] fixed, final int[] max, final boolean constantAllowed) {
            this.w = w;
            this.lag = lag;
            this.fixed = fixed;
            this.max = max;
            this.constantAllowed = constantAllowed;
        }

        /**
         * Stepwise search: the best of (2,2)(1,1), (0,0)(0,0), (1,0)(1,0), (0,1)(0,1), then moves to
         * the best neighbour (one or two orders changed by one, or the constant toggled) while the
         * AICc improves.
         */
        Model stepwise() {
            Model best = null;
            // Starts are cloned because evaluate overwrites the array with the given orders.
            final int[][] starts = {{2, 2, 1, 1}, {0, 0, 0, 0}, {1, 0, 1, 0}, {0, 1, 0, 1}};
            for (int[] start : starts) {
                best = better(best, evaluate(start.clone(), constantAllowed));
            }
            final int[][] moves = {{1, 0, 0, 0}, {-1, 0, 0, 0}, {0, 1, 0, 0}, {0, -1, 0, 0}, {1, 1, 0, 0}, {-1, -1, 0, 0},
                {0, 0, 1, 0}, {0, 0, -1, 0}, {0, 0, 0, 1}, {0, 0, 0, -1}, {0, 0, 1, 1}, {0, 0, -1, -1}};
            Model current = null;
            // The loop stops when a whole round of neighbours leaves best as the same object. It
            // ends because each change needs a strictly lower AICc.
            while (best != null && best != current) {
                current = best;
                for (int[] move : moves) {
                    final int[] orders = current.orders.clone();
                    for (int i = 0; i < 4; i++) {
                        orders[i] += move[i];
                    }
                    // Neighbours keep the current constant flag. A move below zero or past a bound
                    // makes evaluate return null, which better ignores.
                    best = better(best, evaluate(orders, current.constant));
                }
                best = better(best, evaluate(current.orders.clone(), !current.constant));
            }
            return best;
        }

        /** Every combination of the searched orders with p + q + P + Q up to MAX_GRID_ORDER. */
        Model grid() {
            Model best = null;
            // Counts the given orders, so a model whose fixed orders alone exceed MAX_GRID_ORDER
            // is still tried. E.g. fixed p = 4 and q = 3 raise the limit to 7.
            final int fixedSum = Math.max(fixed[0], 0) + Math.max(fixed[1], 0) + Math.max(fixed[2], 0) + Math.max(fixed[3], 0);
            for (int p = 0; p <= max[0]; p++) {
                for (int q = 0; q <= max[1]; q++) {
                    for (int sp = 0; sp <= max[2]; sp++) {
                        for (int sq = 0; sq <= max[3]; sq++) {
                            // For a given order the loop still runs over its range, but every pass
                            // maps to the same orders, and the cache returns the earlier fit.
                            final int[] orders = {fixed[0] >= 0 ? fixed[0] : p, fixed[1] >= 0 ? fixed[1] : q,
                                fixed[2] >= 0 ? fixed[2] : sp, fixed[3] >= 0 ? fixed[3] : sq};
                            if (orders[0] + orders[1] + orders[2] + orders[3] > Math.max(MAX_GRID_ORDER, fixedSum)) {
                                continue;
                            }
                            // Both constant variants are tried; evaluate rejects the constant when
                            // it is not allowed.
                            best = better(best, evaluate(orders, false));
                            best = better(best, evaluate(orders, true));
                        }
                    }
                }
            }
            return best;
        }

        private static Model better(final Model best, final Model candidate) {
            // Needs a strictly lower AICc, so on a tie the earlier model is kept.
            return candidate != null && (best == null || candidate.aicc < best.aicc) ? candidate : best;
        }

        /** Fits the candidate, or null when it is outside the bounds, given orders or data. */
        private Model evaluate(final int[] orders, final boolean constant) {
            if (constant && !constantAllowed) {
                return null;
            }
            // a given order replaces the candidate's
            for (int i = 0; i < 4; i++) {
                // Overwrites the caller's array in place. A given order is not checked against the
                // maximum; only searched orders are bounded.
                orders[i] = fixed[i] >= 0 ? fixed[i] : orders[i];
                if (orders[i] < 0 || (fixed[i] < 0 && orders[i] > max[i])) {
                    return null;
                }
            }
            final String key = orders[0] + "," + orders[1] + "," + orders[2] + "," + orders[3] + "," + constant;
            if (!fitted.containsKey(key)) {
                fitted.put(key, Model.fit(w, lag, orders, constant));
            }
            return fitted.get(key);
        }
    }

    /** One ARMA model of the differenced series: parameters are ar, ma, sar, sma, then the constant. */
    private static final class Model {

        private final double[] w;
        private final int lag;
        private final int[] orders;
        private final boolean constant;
        /**
         * These fields are rewritten on each sumOfSquares call that reaches the admissible region;
         * parameters holds the last point evaluated there.
         */
        private double[] parameters;
        private double[] residuals;
        private int[] arLags, maLags;
        private double[] arCoefficients, maCoefficients;
        private double mu;
        private double sigma2;
        private double aicc;

        private Model(final double[] w, final int lag, final int[] orders, final boolean constant) {
            this.w = w;
            this.lag = lag;
            this.orders = orders;
            this.constant = constant;
        }

        /** Least-squares fit; null when there are too few points for the AICc or the search fails. */
        static Model fit(final double[] w, final int lag, final int[] orders, final boolean constant) {
            final Model model = new Model(w, lag, orders, constant);
            final int m = w.length;
            final int k = orders[0] + orders[1] + orders[2] + orders[3] + (constant ? 1 : 0);
            // k coefficients and the variance
            if (m - (k + 1) - 1 <= 0) {
                return null;
            }
            final double[] start = new double[k];
            final double[] steps = new double[k];
            // Coefficients start at zero, which is stationary and invertible, and take 0.1 steps.
            // The constant starts at the mean, with a step of a tenth of w's standard deviation
            // (at least 1e-7).
            Arrays.fill(steps, 0.1);
            if (constant) {
                double mean = 0.0;
                for (double value : w) {
                    mean += value / m;
                }
                start[k - 1] = mean;
                steps[k - 1] = Math.max(Math.sqrt(StatUtils.populationVariance(w)), 1e-6) * 0.1;
            }
            double sse;
            // With no coefficients there is nothing to optimise; the residuals are w itself.
            if (k == 0) {
                sse = model.sumOfSquares(start);
            } else {
                try {
                    final SimplexOptimizer optimizer = new SimplexOptimizer(1e-8, 1e-12);
                    PointValuePair optimum = new PointValuePair(start, model.sumOfSquares(start));
                    // a restart from the optimum lets a collapsed simplex move on
                    for (int run = 0; run < 2; run++) {
                        // Each run gets 4000 * (k + 1) evaluations; exceeding them raises an
                        // exception that is caught below and turns the candidate into null.
                        optimum = optimizer.optimize(new MaxEval(4000 * (k + 1)), new ObjectiveFunction(model::sumOfSquares),
                                GoalType.MINIMIZE, new InitialGuess(optimum.getPoint()), new NelderMeadSimplex(steps));
                    }
                    // Re-evaluating at the optimum resets residuals, mu and parameters to that
                    // point instead of the last one the simplex tried.
                    sse = model.sumOfSquares(optimum.getPoint());
                } catch (MathIllegalStateException e) {
                    return null;
                }
            }
            // MAX_VALUE means the best point found never left the inadmissible region.
            if (!Double.isFinite(sse) || sse == Double.MAX_VALUE) {
                return null;
            }
            // The floor keeps the log finite when the residuals are exactly zero.
            model.sigma2 = Math.max(sse / m, Double.MIN_NORMAL);
            // Gaussian log-likelihood with the variance concentrated out: -m/2 (log 2 pi sigma^2 +
            // 1).
            final double logLikelihood = -0.5 * m * (Math.log(2 * Math.PI * model.sigma2) + 1.0);
            final int p = k + 1;
            // E.g. m = 100 and k = 2 give p = 3 and a small-sample correction of 2 * 3 * 4 / 96 =
            // 0.25.
            model.aicc = -2.0 * logLikelihood + 2.0 * p + 2.0 * p * (p + 1) / (m - p - 1);
            return model;
        }

        /** Sets the expanded polynomials and residuals; MAX_VALUE outside the admissible region. */
        private double sumOfSquares(final double[] point) {
            int index = 0;
            // Each slice starts where the last ended, because the left index is read before the
            // compound assignment moves it.
            final double[] ar = Arrays.copyOfRange(point, index, index += orders[0]);
            final double[] ma = Arrays.copyOfRange(point, index, index += orders[1]);
            final double[] sar = Arrays.copyOfRange(point, index, index += orders[2]);
            final double[] sma = Arrays.copyOfRange(point, index, index += orders[3]);
            // MA polynomials 1 + sum theta B^i are invertible when 1 - sum (-theta) B^i is stationary
            if (!isStationary(ar) || !isStationary(sar) || !isStationary(negate(ma)) || !isStationary(negate(sma))) {
                return Double.MAX_VALUE;
            }
            // The constant is the last element of the point.
            mu = constant ? point[index] : 0.0;
            // (1 - sum a B^i)(1 - sum A B^sj) = 1 - sum a B^i - sum A B^sj + sum a A B^(i+sj)
            expand(ar, sar, -1.0, true);
            // (1 + sum b B^i)(1 + sum B B^sj) = 1 + sum b B^i + sum B B^sj + sum b B B^(i+sj)
            expand(ma, sma, 1.0, false);
            final int m = w.length;
            residuals = new double[m];
            double sse = 0.0;
            // Lags are ascending, so each inner loop stops at the first lag past t; values before
            // the start count as zero.
            for (int t = 0; t < m; t++) {
                double e = w[t] - mu;
                for (int i = 0; i < arLags.length && arLags[i] <= t; i++) {
                    // AR terms act on the centred series w - mu.
                    e -= arCoefficients[i] * (w[t - arLags[i]] - mu);
                }
                for (int i = 0; i < maLags.length && maLags[i] <= t; i++) {
                    // MA terms use residuals already computed earlier in this same pass.
                    e -= maCoefficients[i] * residuals[t - maLags[i]];
                }
                residuals[t] = e;
                sse += e * e;
            }
            // Only an admissible point reaches this line, so parameters always satisfies the root
            // conditions.
            this.parameters = point.clone();
            return Double.isFinite(sse) ? sse : Double.MAX_VALUE;
        }

        /** Nonzero lags (ascending) and coefficients of the product of a regular and a seasonal factor. */
        private void expand(final double[] regular, final double[] seasonal, final double crossSign, final boolean autoRegressive) {
            // Index l holds the coefficient of B^l, up to the highest product power regular.length
            // + lag * seasonal.length.
            final double[] dense = new double[regular.length + lag * seasonal.length + 1];
            for (int i = 1; i <= regular.length; i++) {
                dense[i] += regular[i - 1];
            }
            for (int j = 1; j <= seasonal.length; j++) {
                dense[lag * j] += seasonal[j - 1];
                for (int i = 1; i <= regular.length; i++) {
                    // E.g. AR a = 0.5, A = 0.4, lag 12 gives lags 1, 12, 13 with coefficients 0.5,
                    // 0.4, -0.2; for MA the cross term is +0.2.
                    dense[i + lag * j] += crossSign * regular[i - 1] * seasonal[j - 1];
                }
            }
            int count = 0;
            for (int l = 1; l < dense.length; l++) {
                // Zero coefficients are dropped, so the residual and forecast loops visit only
                // lags that contribute.
                count += dense[l] != 0.0 ? 1 : 0;
            }
            final int[] lags = new int[count];
            final double[] coefficients = new double[count];
            count = 0;
            for (int l = 1; l < dense.length; l++) {
                if (dense[l] != 0.0) {
                    lags[count] = l;
                    coefficients[count++] = dense[l];
                }
            }
            if (autoRegressive) {
                arLags = lags;
                arCoefficients = coefficients;
            } else {
                maLags = lags;
                maCoefficients = coefficients;
            }
        }

        private static double[] negate(final double[] x) {
            final double[] result = new double[x.length];
            for (int i = 0; i < x.length; i++) {
                result[i] = -x[i];
            }
            return result;
        }

        /** h forecasts of w: future residuals zero, past ones from the fit. */
        double[] forecast(final int h) {
            // Recomputes residuals, mu and the expanded polynomials at the stored parameters, so
            // the recursion below uses the fitted model.
            sumOfSquares(parameters);
            final int m = w.length;
            final double[] z = new double[m + h];
            final double[] e = new double[m + h];
            for (int t = 0; t < m; t++) {
                z[t] = w[t] - mu;
                e[t] = residuals[t];
            }
            final double[] result = new double[h];
            // Future shocks stay at the array default of zero, and later steps use the earlier
            // forecasts. E.g. AR(1) 0.6, mu 10, last w 12 gives 11.2, then 10.72.
            for (int t = m; t < m + h; t++) {
                double value = 0.0;
                for (int i = 0; i < arLags.length && arLags[i] <= t; i++) {
                    value += arCoefficients[i] * z[t - arLags[i]];
                }
                for (int i = 0; i < maLags.length && maLags[i] <= t; i++) {
                    value += maCoefficients[i] * e[t - maLags[i]];
                }
                z[t] = value;
                // The centred forecast is shifted back by mu, and integrate undoes the
                // differencing.
                result[t - m] = value + mu;
            }
            return result;
        }
    }
}
