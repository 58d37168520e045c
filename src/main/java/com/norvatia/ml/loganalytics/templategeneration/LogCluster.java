package com.norvatia.ml.loganalytics.templategeneration;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.math3.linear.MatrixUtils;

/**
 * Contains the cluster template with support attributes
 */
public class LogCluster {

  private String[] template = null;
  private HashMap<Integer, ArrayList<String>> dynamicFields = null;
  /**
   * Starts at 1 because a cluster is created for its first log; updateCluster adds one for each
   * further log.
   */
  private int totalLogCount = 1;
  private ArrayList<Integer> indices = null;
  private BasicStatistics basicStatistics = null;
  /**
   * Value of totalLogCount at the last statistics update; the difference is the number of logs
   * added since then, used by updateStatistics.
   */
  private int previousCount = 0;

  public int getPreviousCount() {
    return this.previousCount;
  }

  public void setPreviousCount(int previousCount) {
    this.previousCount = previousCount;
  }

  public LogCluster() {
  }

  /**
   * Cluster constructor nothing but the template
   * 
   * @param template : template of the cluster
   * @param index : Index of the log
   */
  public LogCluster(String[] template, int index) {
    // The array is kept as given, not copied; updateCluster overwrites varying positions with "*",
    // so the caller's array changes too.
    this.template = template;
    this.indices = new ArrayList<Integer>();
    this.indices.add(index);
    this.dynamicFields = new HashMap<Integer, ArrayList<String>>();
  }

  /**
   * @return the template
   * 
   */
  public String[] getTemplate() {
    return template;
  }

  /**
   * @param template the template to set
   */
  public void setTemplate(String[] template) {
    this.template = template;
  }

  /**
   * @return the dynamicFields
   */
  public HashMap<Integer, ArrayList<String>> getDynamicFields() {
    return dynamicFields;
  }

  /**
   * @param dynamicFields the dynamicFields to set
   */
  public void setDynamicFields(HashMap<Integer, ArrayList<String>> dynamicFields) {
    this.dynamicFields = dynamicFields;
  }

  /**
   * @return the totalLogCount
   */
  public int getTotalLogCount() {
    return totalLogCount;
  }

  /**
   * @param totalLogCount the totalLogCount to set
   */
  public void setTotalLogCount(int totalLogCount) {
    this.totalLogCount = totalLogCount;
  }

  /**
   * @return the indices
   */
  public ArrayList<Integer> getIndices() {
    return indices;
  }

  /**
   * @param indices the indices to set
   */
  public void setIndices(ArrayList<Integer> indices) {
    this.indices = indices;
  }

  /**
   * @return the basicStatistics
   */
  public BasicStatistics getBasicStatistics() {
    return basicStatistics;
  }

  /**
   * @param basicStatistics the basicStatistics to set
   */
  public void setBasicStatistics(BasicStatistics basicStatistics) {
    this.basicStatistics = basicStatistics;
  }
  
  /**
   * Updates the template and the support attribute of cluster
   * 
   * @param currentTokens : Array of tokens of the current message
   * @param index: Index of the log
   */
  public void updateCluster(String[] currentTokens, int index) {
    ArrayList<String> dynamicValues = null;
    // Counted before the loop so that totalLogCount - 1 below is the number of earlier logs. The
    // template is indexed at every position of currentTokens, so currentTokens must be no longer
    // than the template; clusters are grouped by token count.
    totalLogCount = totalLogCount + 1;
    indices.add(index);
    for (int i = 0; i < currentTokens.length; i++) {
      if (template[i].equals(currentTokens[i]) == false) {
        if (dynamicFields != null && dynamicFields.get(i) != null) {
          dynamicFields.get(i).add(currentTokens[i]);
        } else {
          // The first time a position varies, one copy of the old constant is back-filled per
          // earlier log, so the list keeps one value per log. Example: 3 earlier logs with "GET",
          // now "POST" gives [GET, GET, GET, POST].
          dynamicValues = new ArrayList<String>();
          for (int k = 0; k < totalLogCount - 1; k++) {
            dynamicValues.add(template[i]);
          }
          dynamicValues.add(currentTokens[i]);
          dynamicFields.put(i, dynamicValues);
        }
        // Once "*", this position only equals a literal "*" token, so later differing values take
        // the append branch above.
        template[i] = "*";
      }
    }
  }

  /**
   * Gets similar clusters for the given tokens
   * 
   * @param logClusters : Existing clusters
   * @param currentTokens : tokens of current log
   * @param similarityThreshold : minimum score for a cluster to be similar
   * @return LogCluster : similar cluster
   */
  public static LogCluster getSimilarCluster(ArrayList<LogCluster> logClusters, String[] currentTokens, double similarityThreshold) {

    double[] similarityScore = new double[logClusters.size()];
    int count = 0;
    for (LogCluster eachCluster : logClusters) {
      String[] clusterTokens = eachCluster.getTemplate();
      double score = getSimilarityScore(clusterTokens, currentTokens);
      similarityScore[count++] = score;
    }

    // On a tie the earlier cluster in the list is returned; null when even the best score is below
    // the threshold.
    double maxSimilarityScore = MatrixUtils.createRealVector(similarityScore).getMaxValue();

    return maxSimilarityScore >= similarityThreshold
        ? logClusters.get(MatrixUtils.createRealVector(similarityScore).getMaxIndex())
        : null;

  }

  /**
   * Gets score of similarity of cluster and tokens of log message.
   * 
   * @param clusterToken : cluster Tokens
   * @param currentToken: log message Tokens
   * @return double : similarity score
   */
  public static double getSimilarityScore(String[] clusterToken, String[] currentToken) {
    int length = currentToken.length;
    double score = 0.0;
    double count = 0.0;
    double variableField = 0.0;
    for (int i = 0; i < length; i++) {
      // Only positions of currentToken are compared, so clusterToken must be at least as long.
      if (clusterToken[i].equals(currentToken[i]))
        ++count;
      if (clusterToken[i].equals("*"))
        ++variableField;
    }
    // Wildcard positions are left out of the denominator. Example: template [a, *, c, d] and
    // tokens [a, x, c, e] give 2 / 3, about 0.67. An all-"*" template divides by zero in double
    // arithmetic, giving NaN or Infinity rather than an exception.
    score = count / (length - variableField);

    return score;

  }

  /**
   * Computes statistics of every cluster
   * 
   * @param totalLogCount : total log count
   * @param template
   */
  public static void updateStatistics(int totalLogCount, Template template, HashMap<String, LinkedHashMap<Integer, String[]>> postProcessMap) throws MLException {

    for (Integer length : template.getTemplates().keySet()) {

      ArrayList<LogCluster> logClusters = template.getTemplates().get(length);
      for (LogCluster logCluster : logClusters) {
        // Values fed to the statistics are shares of totalLogCount. Without postProcessMap this is
        // the share of logs added since the previous update, e.g. 55 now, 40 before and 100 in
        // total gives 0.15.
        if (logCluster.getBasicStatistics() != null && postProcessMap == null) {
          double currentCount = logCluster.getTotalLogCount() - logCluster.getPreviousCount();
          logCluster.getBasicStatistics().updateStatistics(currentCount / totalLogCount);
          logCluster.setPreviousCount(logCluster.getTotalLogCount());
        } else if (logCluster.getBasicStatistics() != null && postProcessMap != null) {
          // Map keys are templates joined with single spaces. The share is the number of entries
          // for the key, added only when getDeviationPercentage is below DEVIATION_TOLERENCE;
          // previousCount moves on either way.
          String templateString = String.join(" ", logCluster.getTemplate());
          if (postProcessMap.containsKey(templateString) && postProcessMap.get(templateString) != null) {
            double value = postProcessMap.get(templateString).size();
            if (logCluster.getBasicStatistics().getDeviationPercentage(value / totalLogCount) < TemplateGenerationParameters.DEVIATION_TOLERENCE) {
              logCluster.getBasicStatistics().updateStatistics(value / totalLogCount);
            }
            logCluster.setPreviousCount(logCluster.getTotalLogCount());
          }
        }

        // Runs after the branches, so a cluster without statistics is seeded in the same pass from
        // its overall share, e.g. 30 of 120 logs gives 0.25. The cast avoids integer division.
        if(logCluster.getBasicStatistics() == null) {
          double[] inputArray = { logCluster.getTotalLogCount() / (double) totalLogCount };
          BasicStatistics statistics = new BasicStatistics(inputArray);
          logCluster.setBasicStatistics(statistics);
          logCluster.setPreviousCount(logCluster.getTotalLogCount());
        }
      }
    }
  }

}
