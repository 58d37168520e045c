/*
 * Builds and maintains the log-template model. Logs are tokenized and clustered by token count and
 * similarity; a log with a new shape starts a cluster, and a similar log refines an existing
 * cluster's template. createModel trains from scratch and writes the model file. update fetches,
 * unzips and loads the stored model, folds in new logs with statistics refreshed, then saves, zips
 * and persists it. logTemplates turns the clusters into the JSON result and clears their log
 * indices, which is why updateModel restores an index list before reusing a cluster.
 */
package com.norvatia.ml.loganalytics.templategeneration;

import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateGenerationTrainer extends Trainer
{
    public Template train(List<String> logs) throws MLException {
        int totalLogCount=logs.size();
        Template templateGenerated=new Template(new HashMap<>());
        for(int eachLogs=0;eachLogs<totalLogCount;eachLogs++){
            String[] tokens=new Preprocess().getTokens(logs.get(eachLogs));
            //tokenize log and store it as string array
            LogCluster cluster=null;
            cluster=getCluster(tokens,templateGenerated); //grep the suitable cluster
            // A log with no similar cluster seeds a new one that holds the log's index.
            if(cluster==null){
                createNewCluster(tokens,eachLogs,templateGenerated);
                cluster=getCluster(tokens,templateGenerated);
            }
            else{
                cluster.updateCluster(tokens,eachLogs); //generate template, store the indexes of logs formatting the cluster
            }
        }
        // store the count and calculate the standard deviation and mean
        LogCluster.updateStatistics(totalLogCount,templateGenerated,null);
        return templateGenerated;
    }

    // get cluster from list of clusters of same length
    protected static LogCluster getCluster(String[] log, Template templatesGenerated) {
        // Unlike the query path, there is no first-token filter: every cluster of the same length
        // is compared, using the training threshold.
        int len=log.length;
        ArrayList<LogCluster> listOfCluster=templatesGenerated.getTemplates().get(len);
        if (listOfCluster==null) return null;
        return LogCluster.getSimilarCluster(listOfCluster,log, TemplateGenerationParameters.TRAIN_SIMILARITY_THRESHOLD);
    }

    // add new cluster into list of cluster of similar length
    private static void createNewCluster(String[] log,int index, Template templatesGenerated)
    {
        ArrayList<LogCluster> listOfCluster=null;
        int len=log.length;
        LogCluster cluster=new LogCluster(log,index);
        // A length seen for the first time gets a fresh list. The put below stores that list, and
        // simply re-stores an existing one.
        if (templatesGenerated.getTemplates().get(len)==null) {
            listOfCluster = new ArrayList<LogCluster>();
        }
        else listOfCluster= templatesGenerated.getTemplates().get(len);
        listOfCluster.add(cluster);
        templatesGenerated.getTemplates().put(len,listOfCluster);
    }
 // to update the template with new logs, optionally refreshing the statistics
    protected Template updateModel(List<String> logs,Template template,boolean updateStatistics) throws MLException
    {
        // Indices recorded in clusters are positions within logs, not within any larger batch the
        // caller holds.
        for(int eachLogs=0;eachLogs<logs.size();eachLogs++){
            String[] tokens=new Preprocess().getTokens(logs.get(eachLogs));
            //tokenize log and store it as string array
             LogCluster cluster=null;
            cluster=getCluster(tokens,template); //grep the suitable cluster
            if(cluster==null){
                createNewCluster(tokens,eachLogs,template);
                // In query mode (false), the new cluster's indices are cleared at once, because
                // they point into the unmatched-log list the query passed in.
                if(!updateStatistics) {
                    cluster = getCluster(tokens, template);
                    cluster.setIndices(null);
                }
            }
            else{
                // Clusters loaded from a saved model, or cleared by a query, have null indices, so
                // a list is restored before updateCluster records the index.
                if(cluster.getIndices()==null){
                    cluster.setIndices(new ArrayList<>());
                }
                cluster.updateCluster(tokens,eachLogs); //generate template, store the indexes of logs formatting the cluster
                if(!updateStatistics){
                    cluster.setIndices(null);
                }
            }
        }
        // Statistics are refreshed with this batch's size only on the update path; the query
        // refreshes them itself afterwards.
        if(updateStatistics){
            LogCluster.updateStatistics(logs.size(),template,null);
        }
        return template;
    }
    // build the JSON result listing every template
    protected static QueryResult logTemplates(Template templateGenerated) {
        // Walks every length bucket and cluster. Template tokens are joined with commas here,
        // unlike the space-joined keys in query results.
        JSONArray consolidatedResult = new JSONArray();
        for (int eachKeys : templateGenerated.getTemplates().keySet()) {
            ArrayList<LogCluster> clusters = templateGenerated.getTemplates().get(eachKeys);
            for (LogCluster eachCluster : clusters){
                JSONObject jsonObject=new JSONObject().put("Template", String.join(",",eachCluster.getTemplate()))
                        .put("TotalCount", eachCluster.getTotalLogCount())
                        .put("DynamicFields",eachCluster.getDynamicFields())
                        .put("LogIndices",eachCluster.getIndices());
                consolidatedResult.put(jsonObject);
                // Indices are cleared after they are written into the JSON, so the model that
                // update or createModel saves next does not keep them.
                eachCluster.setIndices(null);
            }
        }
        return new QueryResult(consolidatedResult);
    }
    @Override
    public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType, Storage storage) throws MLException
    {
        String modelId = updateParams.getModelKey().getModelId();
        String zuid = updateParams.getModelKey().getZUID();
        FileStorageHandler impl = FileStorageHandler.getImplementation();
        // The model and its properties are fetched first, and the algorithm check runs before the
        // zip is unpacked and the Template is read.
        impl.fetchModel(modelId, zuid);
        impl.fetchProperty(modelId, zuid);
        checkAlgorithmMisMatch(updateParams.getModelKey());
        FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId), MLFiles.getModelFolderPath(modelId) + File.separator + "model");
        Template template=KryoWrapper.fileToObject(MLFiles.getTemplateGenerationModelPath(modelId),Template.class);
        // The data check comes after the fetch, unzip and load, so a missing update list is
        // reported only after that work.
        if (((FormatFlexibleData)updateParams.getData()).getList() == null)
            throw new MLException(StatusCode.BAD_REQUEST, "UpdateFile is required!", null);
        // true makes updateModel refresh the statistics with the size of the update list.
        template=updateModel(((FormatFlexibleData)updateParams.getData()).getList(),template,true);
        // Results are built before saving, so the response carries indices while the stored model
        // does not.
        QueryResult queryResult=logTemplates(template);
        KryoWrapper.objectToFile(MLFiles.getTemplateGenerationModelPath(modelId),template);
        FileUtils.zipFolder(MLFiles.getModelFolderPath(modelId) + File.separator + "model", MLFiles.getModelFolderPath(modelId) + File.separator + "model.zip");
        impl.persistModel(modelId,zuid);
        return new JSONObject().put("Templates:", queryResult.getConsolidatedResult());
    }

    @Override
    protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters) throws MLException
    {
        String modelId=trainerParameters.getModelKey().getModelId();
        List<String> data=((FormatFlexibleData)trainerParameters.getData()).getList();
        // A null list is rejected here, before any training.
        if(data==null) throw new MLException(StatusCode.BAD_REQUEST, "Training data is required!", null);
        Template templateGenerated=train(data);
        // As in update, logTemplates clears the indices before the model file is written.
        QueryResult queryResult=logTemplates(templateGenerated);
        KryoWrapper.objectToFile(MLFiles.getTemplateGenerationModelPath(modelId),templateGenerated);
        return new JSONObject().put("Templates",queryResult.getConsolidatedResult());
    }
}
