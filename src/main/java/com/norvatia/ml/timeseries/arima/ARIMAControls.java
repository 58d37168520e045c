package com.norvatia.ml.timeseries.arima;

/**
 * Orders of one ARIMA part: the regular part (lag 1) or a seasonal part (lag = season length).
 * An order left null is searched by the fit. A lag of 1 on a seasonal control means "use the
 * detected frequency". The same class carries maximum orders for the search.
 */
public class ARIMAControls {

    private int lag = 1;
    private Integer orderForDifferencing = null;
    private Integer orderForAutoRegression = null;
    private Integer orderForMovingAverage = null;

    public ARIMAControls() {
    }

    public int getLag() {
        return lag;
    }

    public ARIMAControls setLag(final int lag) {
        this.lag = lag;
        return this;
    }

    public Integer getOrderForDifferencing() {
        return orderForDifferencing;
    }

    public ARIMAControls setOrderForDifferencing(final int orderForDifferencing) {
        this.orderForDifferencing = orderForDifferencing;
        return this;
    }

    public Integer getOrderForAutoRegression() {
        return orderForAutoRegression;
    }

    public ARIMAControls setOrderForAutoRegression(final int orderForAutoRegression) {
        this.orderForAutoRegression = orderForAutoRegression;
        return this;
    }

    public Integer getOrderForMovingAverage() {
        return orderForMovingAverage;
    }

    public ARIMAControls setOrderForMovingAverage(final int orderForMovingAverage) {
        this.orderForMovingAverage = orderForMovingAverage;
        return this;
    }
}
