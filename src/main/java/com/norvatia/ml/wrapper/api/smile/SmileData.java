/*
 * Turns request JSON, a file path or a list of delimited text lines into the inputs the Smile
 * models need. A constructor, or one of getTrainData, getUpdateData and getQueryData, picks where
 * the lines come from. setDetails then records the delimiter, the header flag and the column count
 * read from the first line. persistInModelFolder copies or writes those lines into the model data
 * file, which createTrainData later parses into shuffled train and validation DataFrames, while
 * createTestData turns the in-memory lines into a numeric matrix. Callers read the results through
 * getData, getTestData and getFormula, whose response column is named class.
 */
package com.norvatia.ml.wrapper.api.smile;

import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smile.data.DataFrame;
import smile.data.Tuple;
import smile.data.formula.Formula;
import smile.data.type.DataType;
import smile.data.type.DataTypes;
import smile.data.type.StructField;
import smile.data.type.StructType;

public class SmileData extends Data {

    /**
     * Keys read from the request JSON, except TRAIN and VALIDATION, which are the keys of the map
     * built by trainTestSplit.
     */
    public static final String TRAIN_FILE = "trainFile";
    public static final String TRAIN_LIST = "trainList";
    public static final String UPDATE_FILE = "updateFile";
    public static final String UPDATE_LIST = "updateList";
    public static final String QUERY_VALUE = "queryValue";
    public static final String QUERY_FILE = "queryFile";
    public static final String QUERY_LIST = "queryList";
    public static final String DELIMITER = "delimiter";
    public static final String COL_NAME = "colName";
    public static final String COLUMN_NAME = "columnName";
    public static final String COMMA = ",";
    public static final String COL_COUNT = "colCount";
    public static final String PREDICTION_VALUE = "predictionValue";
    public static final String PROBABILITY = "probability";
    public static final String QUERYVALUE="queryValue";
    public static final String TRAIN = "train";
    public static final String VALIDATION = "validation";

    /**
     * A training fraction: 0.9 of 20 rows gives 18 before the adjustment made in trainTestSplit,
     * which takes its ratio as a parameter.
     */
    public static final double TRAINTESTSPLIT = .9d;

    public static final String SMILE_TRAINED = "smile_trained";

    private String filePath;
    private List<String> inputList;
    private String delimiter;
    private boolean columnNameSpecified;
    private String columnName;
    /**
     * Number of fields in the first line after splitting on the delimiter; when a header is
     * flagged it is counted from the header line, and it stays 0 when neither a list nor a file is
     * available.
     */
    private int colCount;

    /**
     * Empty unless supplied through the four-argument list constructor.
     */
    private JSONObject preprocessJson = new JSONObject();

    private Charset charset = StandardCharsets.UTF_8;

    /**
     * Filled by trainTestSplit and null until createTrainData runs.
     */
    private Map<String,DataFrame> trainTestDataframes;
    /**
     * Filled by createTestData.
     */
    private double[][] testData;
    /**
     * Number of parsed data rows from the last split, header excluded.
     */
    private int recordCount;


    /**
     * Dispatches on the method key; a missing or invalid enum value makes getEnum throw
     * JSONException, which is rewrapped as MLException. Method values other than TRAIN, QUERY and
     * UPDATE reach the default branch.
     */
    public SmileData(JSONObject dataJson) throws MLException {
        try {
            Method method = dataJson.getEnum(Method.class, "method");
            switch (method) {
                case TRAIN:
                    getTrainData(dataJson);
                    break;
                case QUERY:
                    getQueryData(dataJson);
                    break;
                case UPDATE:
                    getUpdateData(dataJson);
                    break;
                default:
                    throw new MLException("Invalid method :" + method.name(), null);
            }
        } catch (JSONException e) {
            throw new MLException("key named method is missing / invalid in dataJson for spark data", e);
        }
    }

    /**
     * Reads the file's first line only to count columns; Pattern.quote makes the delimiter
     * literal, so "|" splits on the pipe rather than acting as a regex.
     */
    public SmileData(String filepath, boolean columnNameSpecified, String delimiter) throws  MLException {
        this.filePath=filepath;
        this.columnNameSpecified=columnNameSpecified;
        this.delimiter=delimiter;
        String firstData = FileUtils.readNthLine(filePath,1);
        this.colCount= firstData.split(Pattern.quote(this.delimiter)).length;
    }

    /**
     * Counts columns from element 0, so the list must not be empty; a flagged header line is still
     * the one counted.
     */
    public SmileData(List<String> list, boolean columnNameSpecified, String delimiter) throws  MLException {
        this.inputList=list;
        this.columnNameSpecified=columnNameSpecified;
        this.delimiter=delimiter;
        String firstData = list.get(0);
        this.colCount= firstData.split(Pattern.quote(this.delimiter)).length;
    }

    /**
     * Same as the list constructor, but keeps the given preprocessing JSON in place of the empty
     * default.
     */
    public SmileData(List<String> list, boolean columnNameSpecified, String delimiter, JSONObject preprocessJson) throws  MLException {
        this.inputList=list;
        this.columnNameSpecified=columnNameSpecified;
        this.delimiter=delimiter;
        String firstData = list.get(0);
        this.colCount= firstData.split(Pattern.quote(this.delimiter)).length;
        this.preprocessJson = preprocessJson;
    }

    /**
     * optString returns an empty string when trainFile is absent. An existing file wins and
     * inputList is set to null, so setDetails and persistInModelFolder use the file; otherwise the
     * lines come from trainList, whose value is a JSON array encoded as a string.
     */
    public void getTrainData(JSONObject dataJson) throws MLException {
        this.filePath = dataJson.optString(TRAIN_FILE);
        JSONArray jsonArray = null;
        if (dataJson.optString(TRAIN_LIST, null) != null) {
            jsonArray = new JSONArray(dataJson.getString(TRAIN_LIST));
        }
        this.inputList = (FileUtils.isExist(this.filePath)) ? null : Utils.getListData(jsonArray);
        setDetails(dataJson);
    }

    /**
     * Unlike training, a supplied updateList is always loaded, so filePath and inputList can both
     * be set; setDetails then counts columns from the list, while persistInModelFolder still
     * prefers the file when it exists.
     */
    public void getUpdateData(JSONObject dataJson) throws MLException {
        this.filePath = dataJson.optString(UPDATE_FILE);
        JSONArray jsonArray = null;
        if (dataJson.optString(UPDATE_LIST, null) != null) {
            jsonArray = new JSONArray(dataJson.getString(UPDATE_LIST));
            this.inputList = Utils.getListData(jsonArray);  
        }
        setDetails(dataJson);
    }

    /**
     * Chooses one source in priority order: a single queryValue line, then the whole queryFile
     * read into memory, then queryList. Every branch fills inputList, so createTestData can work
     * without the file.
     */
    public void getQueryData(JSONObject dataJson) throws MLException {
        this.filePath = dataJson.optString(QUERY_FILE);
        String queryValue = dataJson.optString(QUERY_VALUE);
        JSONArray jsonArray = null;
        if (dataJson.optString(QUERY_LIST, null) != null) {
            jsonArray = new JSONArray(dataJson.getString(QUERY_LIST));
        }
        if (Utils.hasValue(queryValue)) {
            // Arrays.asList gives a fixed-size one-element list.
            this.inputList = Arrays.asList(queryValue);

        } else if (FileUtils.isExist(this.filePath)) {
            this.inputList = FileUtils.convertFileToList(this.filePath);

        } else {
            this.inputList = Utils.getListData(jsonArray);
        }
        setDetails(dataJson);
    }

    /**
     * Defaults are no header and a comma delimiter. The in-memory list is preferred for the column
     * count, and the file is read only when no list exists; with neither, colCount is left
     * unchanged. Example: a first line "5,1.2,3.4" with delimiter "," gives colCount 3.
     */
    public void setDetails(JSONObject dataJson) throws MLException {
        this.columnNameSpecified = dataJson.optBoolean(COL_NAME, false);
        this.delimiter = dataJson.optString(DELIMITER, COMMA);
        String firstData = null;
        if (this.inputList != null) {
            firstData = this.inputList.get(0);
            this.colCount= firstData.split(Pattern.quote(this.delimiter)).length;
        } else if(Utils.hasValue(this.filePath)){
            firstData = FileUtils.readNthLine(this.filePath,1);
            // A null first line is reported as an empty input file instead of failing inside
            // split.
            if(firstData == null){
                throw new MLException("InputFile is empty: ", null);
            }
            this.colCount= firstData.split(Pattern.quote(this.delimiter)).length;
        }
    }

    public JSONObject getPreprocessJson() {
        return this.preprocessJson;
    }

    /**
     * Splits a CSV file into training and testing subsets based on a specified
     * ratio.
     * 
     * @param path
     * @param schema
     * @param format
     * @param trainTestSplit
     * @throws MLException
     */
    private void trainTestSplit(Path path, StructType schema, CSVFormat format, double trainTestSplit) throws MLException{
        // The schema supplies both the field count and the per-column parsers, so it must exist
        // before any record is read.
        if (schema == null) {
            throw new MLException("Data Processing Issue: The schema is not set or inferred." ,null);
        }
        // The cap equals Integer.MAX_VALUE, so the break below only fires if the list reaches that
        // size.
        int limit = Integer.MAX_VALUE;
        StructField[] fields = schema.fields();
        List<Function<String, Object>> parser = schema.parser();
       
        // The reader is opened with the charset field (UTF-8) and is closed together with the
        // parser by try-with-resources.
        try (CSVParser csv = CSVParser.parse(Files.newBufferedReader(path, charset), format)) {
                List<Tuple> rows = new ArrayList<>();
                int rowNum =0;
                for (CSVRecord record : csv) {
                    // rowNum advances only when a header is flagged, so exactly the first record
                    // is skipped then and nothing is skipped otherwise.
                    if (columnNameSpecified && rowNum++ == 0) continue;
                    Object[] row = new Object[fields.length];
                    for (int i=0; i<fields.length; i++) {
                        // Cells are read by position, so column i of the file must line up with
                        // field i of the schema.
                        String s = record.get(i).trim();
                        // Blank cells stay null instead of being parsed; a non-numeric cell in a
                        // double column raises NumberFormatException, which is caught below.
                        if (!s.isEmpty()) {
                            row[i] = parser.get(i).apply(s);
                        }
                    }
                    rows.add(Tuple.of(row, schema));
                    if (rows.size() >= limit) {
                        break;
                    }
                }
                // Collections.shuffle without a Random argument uses an unseeded source, so the
                // split can differ between calls.
                Collections.shuffle(rows);
                // Example: 20 rows at 0.9 gives 18, bumped to 19, leaving 19 training rows and 1
                // validation row. 10 rows gives 9 plus 1, so all 10 are used for training and
                // validation is empty. A ratio of exactly 1 skips the bump and keeps every row for
                // training.
                int splitIndex = (int) (rows.size() * trainTestSplit ) ;
                splitIndex = (trainTestSplit == 1) ? splitIndex : splitIndex+ 1 ;
                List<Tuple> trainRows = rows.subList(0, splitIndex);
                List<Tuple> testRows = rows.subList(splitIndex, rows.size());
                // boxed switches fields that hold nulls in these rows to boxed types, and the
                // resulting schema is used for both frames.
                schema = schema.boxed(rows);
                recordCount= rows.size();
                Map<String,DataFrame> splitData = new HashMap<>();
                splitData.put(TRAIN,DataFrame.of(trainRows, schema));
                // An empty validation part is stored as a null value under VALIDATION, which
                // SmileMetric treats as no test data.
                if(testRows.size() > 0 ){
                    splitData.put(VALIDATION,DataFrame.of(testRows, schema));
                } else {
                    splitData.put(VALIDATION,null);
                }
                trainTestDataframes = splitData;

        } catch (IOException e) {
            throw new MLException("Error in train test split",e);
        } catch(NumberFormatException e){
            throw new MLException("Error in parsing data, Please check the types for label and feature columns",e);
        }
    }

    /**
     * Creates training data for a model based on the provided parameters.
     *    
     * @param modelKey
     * @param trainTestSplit
     * @param labelType
     * @throws MLException
     */
    public void createTrainData(ModelKey modelKey, double trainTestSplit, DataType labelType) throws MLException{
        // Reads the copy in the model folder rather than filePath, so persistInModelFolder must
        // have run for this model first.
        String destinationPath = MLFiles.getModelDataFilePath(modelKey.getModelId());
        ArrayList<StructField> fields = new ArrayList<>();
        // The label comes first as class, matching the file's first column, and the remaining
        // colCount - 1 columns become doubles named Col1 onward. Example: colCount 4 gives class,
        // Col1, Col2, Col3.
        fields.add(new StructField("class", labelType));
        IntStream.range(1,colCount).forEach(i -> {
            fields.add(new StructField("Col" + i, DataTypes.DoubleType));
        });
        StructType schema = new StructType(fields);
        // Only the delimiter is configured, because the header row is skipped by hand in
        // trainTestSplit.
        CSVFormat format = CSVFormat.Builder.create().setDelimiter(delimiter).build();
        trainTestSplit(Paths.get(destinationPath), schema, format, trainTestSplit);
        
    }

    /**
     * Parses inputList into one double row per line, skipping a flagged header; inputList must be
     * set, as every query path ensures. Each line must split into exactly colCount parts or
     * IllegalArgumentException is thrown, and since String.split drops trailing empty fields,
     * "1,2," counts as 2. Non-numeric text makes Double.parseDouble throw NumberFormatException.
     */
    public void createTestData() throws MLException{
        List<double[]> rows = new ArrayList<>();
        int startIndex =columnNameSpecified ? 1:0;
        for (int ind = startIndex; ind < inputList.size(); ind++) {
            String line = inputList.get(ind);
            String[] parts = line.split(Pattern.quote(delimiter));
            if (parts.length != colCount || parts.length < 1) {
                throw new IllegalArgumentException("Inconsistent Column Counts");
            }
            double[] row = new double[colCount];
            for (int i = 0; i < colCount; i++) {
                row[i] = Double.parseDouble(parts[i].trim());
            }
            rows.add(row);
        }
        this.testData = rows.toArray(new double[0][]);
    }

    /**
     * Unlike createTrainData, all colCount columns become Col1 to ColN and class is appended last,
     * so colCount 3 yields Col1, Col2, Col3, class.
     */
    public StructType getTestSchema(){
        ArrayList<StructField> fields = new ArrayList<>();
        IntStream.range(1,colCount+1).forEach(i -> {
            fields.add(new StructField("Col" + i, DataTypes.DoubleType));
        });
        fields.add(new StructField("class", DataTypes.DoubleType));
        return new StructType(fields);
    }

    @Override
    public JSONObject toJSON() {
        return new JSONObject()
                .put(COLUMN_NAME, this.columnName)
                .put(COL_NAME, this.columnNameSpecified)
                .put(DELIMITER, this.delimiter)
                .put(COL_COUNT, this.colCount);
    }

    @Override
    public void persistInModelFolder(ModelKey modelKey) throws MLException{
        String destinationPath = MLFiles.getModelDataFilePath(modelKey.getModelId());
        if (FileUtils.isExist(this.filePath)) {
            if(this.filePath.equals(destinationPath)){
                return;
            }
            FileUtils.copyFile(this.filePath, destinationPath);
        } else if (this.inputList != null) {
            FileUtils.writeListAsFile(this.inputList, destinationPath);
        }
        this.filePath= destinationPath;
    }

    public String getDelimiter() {
        return delimiter;
    }
    
    public int getColCount(){
        return colCount;
    }

    public boolean isColumnNameSpecified(){
        return columnNameSpecified;
    }

    public int getRecordCount() {
        return recordCount;
    }
    
    @Override
    public void appendParentData(ModelKey parentModelKey) throws MLException {
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public List<String> getInputList() {
        return inputList;
    }

    /**
     * Treats class as the response and every other column as a predictor, matching the label name
     * given in createTrainData.
     */
    public Formula getFormula(){
        return Formula.lhs("class");
    }

    public Map<String,DataFrame> getData(){
        return trainTestDataframes;
    }

    public double[][] getTestData(){
        return testData;
    }
    
    /**
     * Fixed seed table, handed out as ints by getSeeds or as longs by getStreamSeeds.
     */
    private static long[] seeds ={342317953L, 521642753L, 72070657L, 577451521L, 266953217L, 179976193L, 374603777L, 527788033L,
        303395329L, 185759582L, 261518209L, 461300737L, 483646580L, 532528741L, 159827201L, 284796929L,
        655932697L, 26390017L, 454330473L, 867526205L, 824623361L, 719082324L, 334008833L, 699933293L, 823964929L,
        155216641L, 150210071L, 249486337L, 713508520L, 558398977L, 886227770L, 74062428L, 670528514L, 701250241L,
        363339915L, 319216345L, 757017601L, 459643789L, 170213767L, 434634241L, 414707201L, 153100613L, 753882113L,
        546490145L, 412517763L, 888761089L, 628632833L, 565587585L, 175885057L, 594903553L, 78450978L, 212995578L, 
        710952449L, 835852289L, 415422977L, 832538705L, 624345857L, 839826433L, 260963602L, 386066438L, 530942946L,
        261866663L, 269735895L, 798436064L, 379576194L, 251582977L, 349161809L, 179653121L, 218870401L, 415292417L, 
        86861523L, 570214657L, 701581299L, 805955890L, 358025785L, 231452966L, 584239408L, 297276298L, 371814913L, 
        159451160L, 284126095L, 896291329L, 496278529L, 556314113L, 31607297L, 726761729L, 217004033L, 390410146L, 
        70173193L, 661580775L, 633589889L, 389049037L, 112099159L, 54041089L, 80388281L, 492196097L, 912179201L,
        699398161L, 482080769L, 363844609L, 286008078L, 398098433L, 339855361L, 189583553L, 697670495L, 709568513L,
        98494337L, 99107427L, 433350529L, 266601473L, 888120086L, 243906049L, 414781441L, 154685953L, 601194298L, 
        292273153L, 212413697L, 568007473L, 666386113L, 712261633L, 802026964L, 783034790L, 188095005L, 742646355L,
        550352897L, 209421313L, 175672961L, 242531185L, 157584001L, 201363231L, 760741889L, 852924929L, 60158977L,
        774572033L, 311159809L, 407214966L, 804474160L, 304456514L, 54251009L, 504009638L, 902115329L, 870383757L,
        487243777L, 635554282L, 564918017L, 636074753L, 870308031L, 817515521L, 494471884L, 562424321L, 81710593L, 
        476321537L, 595107841L, 418699893L, 315560449L, 773617153L, 163266399L, 274201241L, 290857537L, 879955457L,
        801949697L, 669025793L, 753107969L, 424060977L, 661877468L, 433391617L, 222716929L, 334154852L, 878528257L, 
        253742849L, 480885528L, 99773953L, 913761493L, 700407809L, 483418083L, 487870398L, 58433153L, 608046337L,
        475342337L, 506376199L, 378726401L, 306604033L, 724646374L, 895195218L, 523634541L, 766543466L, 190068097L,
        718704641L, 254519245L, 393943681L, 796689751L, 379497473L, 50014340L, 489234689L, 129556481L, 178766593L,
        142540536L, 213594113L, 870440184L, 277912577L};

    /**
     * Every value in the table is below Integer.MAX_VALUE, so the int cast keeps each number
     * unchanged.
     */
    public static int[] getSeeds() {
        return Arrays.stream(seeds).mapToInt(x -> (int) x).toArray();
    }

    /**
     * Each call returns a fresh stream over the same shared array.
     */
    public static LongStream getStreamSeeds() {
        return Arrays.stream(seeds);
    }

}
