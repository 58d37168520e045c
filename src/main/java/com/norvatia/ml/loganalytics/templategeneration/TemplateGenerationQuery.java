/*
 * Answers a query against a stored log-template model. Each incoming log is tokenized and matched
 * to a cluster with the same token count. Matched logs are grouped per template with their indices
 * and wildcard values, and unmatched token sequences are reported as not found. The batch size is
 * checked against the model-wide count statistics, and each template's share of the batch against
 * that cluster's statistics, to flag upper or lower count anomalies. Unmatched logs are then fed
 * to the trainer's updateModel, statistics are refreshed, and the model is written back and
 * persisted, so every query also changes the saved model.
 */
package com.norvatia.ml.loganalytics.templategeneration;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateGenerationQuery extends Query{

    public QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException{
        String modelId=queryParameters.getModelKey().getModelId();
        List<String> data=((FormatFlexibleData)queryParameters.getData()).getList();
        // A null list is rejected, but an empty list passes through with a TotalCount of 0 and an
        // empty Templates array.
        if(data==null) throw new MLException(StatusCode.BAD_REQUEST, "Query data is required!", null);
        int logCount=data.size();
        Template template=null;
        template=pullFromStratus(modelId);

        JSONArray consolidatedResult=new JSONArray();
        JSONArray finalResultArray=new JSONArray();
        // Keys are the space-joined template for matched logs, or the log's own joined tokens for
        // unmatched ones, where a null value marks the key as unmatched. Each value is a
        // LinkedHashMap from input position to tokens, so indices and dynamic field values stay in
        // input order.
        HashMap<String,LinkedHashMap<Integer,String[]>> postProcessedMap=new HashMap<>();
        // Keeps the matched cluster's statistics per template key, so that template's share of the
        // batch can be judged later.
        HashMap<String,BasicStatistics> basicStatisticsMap=new HashMap<>();
        LinkedHashMap<Integer,String[]> matchedLogs=null;
        List<String> unmatchedLog=new ArrayList<String>();
        for(int eachData=0;eachData<logCount;eachData++){
            String[] tokens=new Preprocess().getTokens(data.get(eachData));
            LogCluster cluster=getLogCluster(template.getTemplates(),tokens);
            if(cluster!=null){
                String templateString=String.join(" ",cluster.getTemplate());
                // The first log for a template opens a new group; later logs with the same
                // template are appended to the existing group in the branch below.
                if(postProcessedMap.isEmpty()||(!postProcessedMap.isEmpty()&&!postProcessedMap.containsKey(templateString))){
                    matchedLogs=new LinkedHashMap<>();
                    matchedLogs.put(eachData,tokens);
                    postProcessedMap.put(templateString,matchedLogs);
                    basicStatisticsMap.put(templateString,cluster.getBasicStatistics());
                }
                else if(postProcessedMap.containsKey(templateString)){
                    matchedLogs=postProcessedMap.get(templateString);
                    matchedLogs.put(eachData,tokens);
                    postProcessedMap.put(templateString,matchedLogs);
                    basicStatisticsMap.put(templateString,cluster.getBasicStatistics());
                }
            }
            else{
                // Identical unmatched token sequences collapse into one TemplateNotFound entry,
                // while every raw unmatched log is still kept for training.
                if(!postProcessedMap.containsKey(String.join(" ",tokens))){
                    postProcessedMap.put(String.join(" ",tokens),null);
                }
                unmatchedLog.add(data.get(eachData));
            }
        }
        BasicStatistics basicStatistics=null;
        basicStatistics=template.getBasicStatictics();
        // A model without batch-count statistics gets them seeded from this batch's size, so the
        // first query compares the count against itself.
        if(basicStatistics==null){
            basicStatistics=new BasicStatistics(new double[]{logCount});
            template.setBasicStatictics(basicStatistics);
        }
        finalResultArray.put(new JSONObject().put("TotalCount",logCount));
        // A batch count outside the thresholds for the sigma tolerance factor is flagged. Such a
        // count joins the baseline only when its deviation percentage is under the tolerance, so
        // extreme batches do not shift it. A count inside the band always updates the baseline.
        if(logCount>basicStatistics.getUpperThreshold(TemplateGenerationParameters.SIGMA_TOLERANCE_FACTOR)){
            finalResultArray.put(new JSONObject().put("CountBasedAnomaly","Upper"));
            if(basicStatistics.getDeviationPercentage(logCount)<TemplateGenerationParameters.DEVIATION_TOLERENCE)
                basicStatistics.updateStatistics(logCount);
        }
        else if(logCount<basicStatistics.getLowerThreshold(TemplateGenerationParameters.SIGMA_TOLERANCE_FACTOR)){
            finalResultArray.put(new JSONObject().put("CountBasedAnomaly","Lower"));
            if(basicStatistics.getDeviationPercentage(logCount)<TemplateGenerationParameters.DEVIATION_TOLERENCE)
                basicStatistics.updateStatistics(logCount);
        }
        else{
            basicStatistics.updateStatistics(logCount);
        }
        // One JSON object is built per distinct key; HashMap iteration means templates come out in
        // no fixed order.
        JSONObject[] matchedClusterOfEachLog=new JSONObject[postProcessedMap.keySet().size()];
        int count=0;
        for(String keyStrings: postProcessedMap.keySet()){
            if(postProcessedMap.get(keyStrings)!=null){
                HashMap<Integer,String[]> values=postProcessedMap.get(keyStrings);
                BasicStatistics statistics=basicStatisticsMap.get(keyStrings);
                // This is the template's share of the batch, compared with the cluster's
                // thresholds rather than a raw count: for example, 3 of 12 logs gives 0.25.
                double ratio=(double)values.keySet().size()/logCount;
                matchedClusterOfEachLog[count]=new JSONObject()
                        .put("Template",keyStrings)
                        .put("TotalCount",values.keySet().size())
                        .put("DynamicFields",new JSONObject(getDynamicFieldsOfSingleLog(keyStrings,values)))
                        .put("LogIndices",values.keySet());
                if(ratio>statistics.getUpperThreshold(TemplateGenerationParameters.SIGMA_TOLERANCE_FACTOR)){
                    matchedClusterOfEachLog[count].put("CountBasedAnomaly","Upper");
                } else if(ratio<statistics.getLowerThreshold(TemplateGenerationParameters.SIGMA_TOLERANCE_FACTOR)){
                    matchedClusterOfEachLog[count].put("CountBasedAnomaly","Lower");
                }
            }
            else{
                // keyStrings is already a single string, so the join returns it unchanged.
                matchedClusterOfEachLog[count]=new JSONObject().put("TemplateNotFound",String.join(" ",keyStrings));
            }
            consolidatedResult.put(matchedClusterOfEachLog[count]);
            count++;
        }

        // Unmatched logs grow new clusters with statistics left untouched (false). Their indices
        // are cleared inside updateModel because they are positions in unmatchedLog, not in the
        // query data.
        TemplateGenerationTrainer trainer = (TemplateGenerationTrainer) TemplateGenerationTrainer.getTrainer(Algorithm.getAlgorithm("templategeneration"));
        template =trainer.updateModel(unmatchedLog,template,false);
        LogCluster.updateStatistics(logCount,template,postProcessedMap);
        // Saving runs after training and the statistics refresh, so the persisted model reflects
        // this query.
        pushToStratus(modelId,queryParameters.getModelKey().getZUID(),template);
        return new QueryResult(finalResultArray.put(new JSONObject().put("Templates",consolidatedResult)));
    }

    /**
     * Only clusters with the same token count are considered. These are narrowed to clusters whose
     * first template token equals the log's first token or is the wildcard, and then the
     * similarity check at the query threshold picks the match. Returns null when no cluster has
     * that length.
     */
    public LogCluster getLogCluster(HashMap<Integer, ArrayList<LogCluster>> template, String[] tokens) {
        int len=tokens.length;
        ArrayList<LogCluster> listOfCluster=template.get(len);
        ArrayList<LogCluster> similarCluster=new ArrayList<>();
        LogCluster matchedCluster=null;
        if (listOfCluster==null) return matchedCluster;
        for (LogCluster cluster : listOfCluster) {
            if (tokens[0].equals(cluster.getTemplate()[0])|| cluster.getTemplate()[0].equals("*")){
                similarCluster.add(cluster);
            }
        }
        matchedCluster=LogCluster.getSimilarCluster(similarCluster,tokens,TemplateGenerationParameters.QUERY_SIMILARITY_THRESHOLD);
        return matchedCluster;
    }

    private Template pullFromStratus(String modelId) throws MLException {
        // Reads the Kryo-serialized Template from the model's local path.
        return KryoWrapper.fileToObject(MLFiles.getTemplateGenerationModelPath(modelId), Template.class);
    }

    /**
     * Writes the model file, then rebuilds the sibling model.zip from the model folder before
     * persistModel is called, so the zip carries the new file.
     */
    private void pushToStratus(String modelId,String zuId, Template model) throws MLException {
        String path=MLFiles.getTemplateGenerationModelPath(modelId);
        KryoWrapper.objectToFile(path,model);
        String modelDirectory   =   MLFiles.getModelFolderPath(modelId) + File.separator + "model";
        FileUtils.zipFolder(modelDirectory, modelDirectory + ".zip");
        FileStorageHandler impl=FileStorageHandler.getImplementation();
        impl.persistModel(modelId,zuId);
    }

    /**
     * For each wildcard position in the template, collects the token that every grouped log has at
     * that position, keyed by position. Grouped logs share the template's token count because
     * matching is bucketed by length. Example: template "user * logged in" with logs 0 → [user,
     * alice, logged, in] and 3 → [user, bob, logged, in] gives {1: [alice, bob]}.
     */
    public static HashMap<Integer,String[]> getDynamicFieldsOfSingleLog(String template,HashMap<Integer,String[]> currentLogs){
        HashMap<Integer,String[]> dynamicField=new HashMap<>();
        int count=0;
        String[] tokenStrings=template.split(" ");
        String[] fieldValues=null;
        for(int eachToken=0;eachToken< tokenStrings.length;eachToken++){
            // count restarts for each token so that every wildcard's array is filled from slot 0.
            count=0;
            if(tokenStrings[eachToken].equals("*")){
                fieldValues=new String[currentLogs.size()];
                for(Integer index:currentLogs.keySet()){
                    fieldValues[count++]=currentLogs.get(index)[eachToken];
                }
                dynamicField.put(eachToken,fieldValues);
            }
        }
        return dynamicField;
    }
}
