/*
 * Static helpers for file work: creating and deleting files and directories, appending text,
 * lists, JSON and whole files, reading files as lines, strings, JSON or Properties, and zipping
 * and unzipping folders. The Filename enum supplies the bare names of files and directories. No
 * state is shared. Several methods build on others, for example writeListAsFile goes through
 * writeStringAsFile, which calls createFile. Several writers append to what is already on disk
 * instead of overwriting it, and most methods turn IOException into MLException.
 */
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FileUtils {

	/**
	 * Each constant holds one file or directory name with no path separator, and getName returns
	 * it unchanged.
	 */
	public enum Filename {

		CONF_PATH("conf"), CF_VOCAB_MODEL("cfvocabmodel"), CF_MODEL("cfmodel"),

		RESOURCE_PATH("resources"), 
		MODEL_STORAGE_PATH("output"), 
		PROCESSED_DATA_PATH("ProcessedData"), 
		TRAINING_FILE_DIR("training_data"), 
		TRAINING_FILE("training_data.csv"), 
		GLOBAL_MODEL_PATH("global-models"), 
		GLOBAL_RAKE("global-rake"),
		RAKE_STOPWORD("en-commonstopwords.csv"),
		ALGORITHM_CONF("algorithm-conf.json"),
		ALGORITHM_CONF_DIR("algorithmConf"), 
		SECURITY_PROP("security-properties.xml"),
		SECURITY_PRIVATEKEY("security-privatekey.xml"), 
		MODEL_LOCKER("model.lck"),  
		MODEL_PROP_FILE("model.properties"), 
		MODEL_PROP_JSON("property.json"),
		DATA_PROCESS_PROP_FILE("dataprocess.properties"), 
		EIGEN_VECTOR("eigen_vector"),
		UNIQUEVALUE_PROPERTIES("unique_values.properties"), 
		DATA_DIR("data"), 
		MODEL_DIR("model"),
		WORD2VEC_MODEL_DIR("word2vec.model"), 
		DOC2VEC_MODEL_DIR("doc2vec.model"), 
		LSLDA_MODEL_FILE("lslModel.txt"), 
		ALGORITHM_DETAILS("algorithm.details"),
		MODELDETAILS_PATH("modeldetails"), 
		MAPMODEL("mapmodel"),
		SIMMODEL("simmodel"),
		VOCABMAP("vocabmap"),
		JUNIT_PROP_FILE("junit.properties"), 
		ZLABML_PROP_FILE("app.properties"), 
		MESSAGE_PROP_FILE("messages.properties"), 
		LOG4J_PROP_FILE("log4j.properties"), 
		ML_TOOLS_PROPERTIES("MLTools.properties"),
		ML_LOCK_CONF_FILE("lock.properties"),

		NLP("nlp"), 
		NLP_LEMMA_FILE("en-lemmatizer.bin"),
		EN_SENT_FILE("en-sent.bin"), 
		TOKEN_FILE("en-token.bin"), 
		LEMMA_FILE("lemma.ser"), 
		UNKNOWN_LEMMA_FILE("unknown.txt"), 
		
		TOKENIZER_FILE("en-tokenizer-custom.bin"),
		OPENNLP_SENTENCE_MODEL_FILE("en-custom-sent.bin"), 
		OPENNLP_TOKEN_MODEL_FILE("en-custom-token.bin"), 
		CHUNKER_FILE("chunker.bin"), 
		
		CONFUSED_WORDS_FILE("confused_words.txt"),
		INFLECTIONS("infl.txt"),
		MASSNOUNS("massnouns.txt"),
		NER("ner"),
		WORDFORMDIR("wordform"),
		NERFINDER_DIR("nerfinder"),
		WORD_PREDICTION_DIR("wordprediction"),
		POS_TAGGER("postagger"),
		TOPIC_MODELING("topicmodeling"),
		TOKENIZER("tokenizer"),

		WORDTOVEC("wordtovec"),
		DOC2VEC("doc2vec"),

		STOPWORD_FILE("stopword"), WORDS("words.ser"), 
		SUGGESTIONS("suggestions.ser"), 
		ACTUAL_PREPROCESSED("actualvspreprocessed.ser"),
		WORD_TO_VEC_ICON_NAMES("icons.txt"),

		MAXENT_DIR("maxent"),
		WORD_TO_VEC_CREATOR_ICON_NAMES("icon-creator.txt"),

		MAXENTMODEL("GrammarME.bin"),

		MLTOOL_CONF_DIR("mltoolConf"), 
		
		CHUNKER("chunker"),
		GRAMMAR("grammar");

		private final String filename;

		private Filename(String filename) {
			this.filename = filename;
		}

		public String getName() {
			return this.filename;
		}
	}

	/**
	 * File Exists or Not
	 * 
	 * @param filePath
	 * @return
	 */
	public static boolean isExist(String filePath) {

		// The Utils.hasValue check runs first, so a path it rejects gives false before any File is
		// built.
		return Utils.hasValue(filePath) && new File(filePath).exists();
	}

	/**
	 * Creates a requested file
	 * 
	 * @param filePath
	 */
	public static void createFile(String filePath) throws MLException {
		File file = new File(filePath);
		if (!file.exists()) {
			// filePath needs a parent part, because getParentFile returns null for a bare name
			// such as "a.txt". mkdirs creates every missing ancestor.
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				throw new MLException(e.getMessage(), e);
			}

		}
	}

	/**
	 * Creates a new model directory and returns its Model ID
	 * 
	 * @param modelDirectoryPath
	 */
	public static String createModelDirectory(String modelDirectoryPath) throws Exception {
		// Returns only the generated id ("Model" followed by the Utils.getRandom value), not the
		// full path. The directory is created under modelDirectoryPath.
		String modelId = "Model" + Utils.getRandom();
		createDir(modelDirectoryPath + File.separator + modelId);
		return modelId;
	}

	public static void createDir(String dirPath) {
		File fileDirPath = new File(dirPath);
		if (!fileDirPath.exists()) {
			// The result of mkdirs is not checked, so a directory that could not be created goes
			// unreported.
			fileDirPath.mkdirs();
		}
	}

	/**
	 * Delete the file from system
	 */
	public static void deleteFile(final File file) {
		// File.delete reports failure only through its boolean, which is dropped here, so a failed
		// delete passes silently.
		if (file.exists())
			file.delete();
	}

	public static void deleteFile(String fileName) {
		deleteFile(new File(fileName));
	}

	/**
	 * Delete Directory and all it's sub contents
	 * 
	 * @param file
	 */
	public static void deleteDirectory(final File file) {

		// listFiles returns null for a regular file, which ends the recursion. Children are
		// removed before the directory itself because File.delete only removes empty directories.
		final File[] contents = file.listFiles();

		if (contents != null) {
			Stream.of(contents).forEachOrdered(FileUtils::deleteDirectory);
		}
		file.delete();
	}

	public static void deleteDirectory(String filePath) {
		deleteDirectory(new File(filePath));
	}

	public static List<String> getFileList(String folderPath) throws IOException {
		// Files.walk recurses into subdirectories and holds directory handles, so the stream is
		// closed by try-with-resources. Only regular files are kept, as absolute paths.
		try (Stream<Path> paths = Files.walk(Paths.get(folderPath))) {
			return paths.filter(Files::isRegularFile).map(Path::toFile)
					.map(File::getAbsolutePath).collect(Collectors.toList());
		}
	}

	/**
	 * @param data
	 *            - data to be appended
	 * @param path
	 *            - Absolute file path
	 */
	public static void writeStringAsFile(String data, String path) throws MLException {

		// createFile makes the file and its parents first, so the append writer below always has a
		// target.
		createFile(path);
		File destFile = new File(path);

		try (BufferedWriter out = new BufferedWriter(new FileWriter(destFile, true))) {
			// The file is opened in append mode, so length still shows the earlier content. A
			// separator is written only when content exists, so the first write has no leading
			// blank line. Example: a file holding "a" plus data "b" becomes "a", newline, "b".
			if (destFile.length() > 0) {
				out.newLine();
			}
			out.write(data);
		} catch (IOException exception) {
			throw new MLException(exception.getMessage(), exception);
		}
	}

	/**
	 * @param <T>
	 * @param input
	 * @param filePath
	 * @throws MLException
	 */
	public static <T> void writeListAsFile(final List<T> input, final String filePath) throws MLException {

		// String.valueOf turns null elements into "null". Elements are joined with "\n" whatever
		// the platform, while the separator written before the block comes from newLine.
		String data = input.stream().map(String::valueOf).collect(Collectors.joining("\n"));

		writeStringAsFile(data, filePath);
	}

	/**
	 * Takes input {@code JSONArray} and writes to output destination
	 * 
	 * @param jArray
	 * @param filePath
	 * @throws MLException
	 */
	public static void writeJArrayToFile(final JSONArray jArray, final String filePath) throws MLException {
		StringBuilder builder = new StringBuilder();
		try {
			// Elements are concatenated with no separator between them, so [{"a":1},{"b":2}] is
			// written as {"a":1}{"b":2} on one line. A JSONException from get is reported as
			// invalid input.
			for (int i = 0; i < jArray.length(); i++) {
				builder.append(jArray.get(i).toString());
			}
			writeStringAsFile(builder.toString(), filePath);

		} catch (JSONException e) {
			throw new MLException("Invalid input Data.", e);
		}

	}

	/**
	 * Reads text file and returns its content as a List
	 * 
	 * @param filePath
	 * @return
	 * @throws MLException
	 */
	public static List<String> convertFileToList(String filePath) throws MLException {
		try {
			// Files.readAllLines decodes as UTF-8, and malformed input surfaces as the IOException
			// caught here.
			return Files.readAllLines(Paths.get(filePath));
		} catch (IOException e) {
			throw new MLException("Error while reading file: " + filePath, e);
		}

	}
	
	/**
	 * 
	 * @param filePath
	 * @return
	 * @throws MLException
	 */
	public static JSONObject convertFileToJson(String filePath) throws MLException {
		return convertFileToJson(new File(filePath));
	}

	public static JSONObject convertFileToJson(File file) throws MLException {
		try {
			// readFileToString without a charset uses the platform default. Read and parse
			// failures both become the same MLException naming the absolute path.
			return new JSONObject(org.apache.commons.io.FileUtils.readFileToString(file));
		} catch (JSONException | IOException e) {
			throw new MLException("Cannot read or parse: " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Read nth line from the mentioned file
	 * 
	 * @param filePath
	 * @param lineNum
	 * @return
	 * @throws MLException
	 */

	public static String readNthLine(String filePath, int lineNum) throws MLException {

		try {
			File file = new File(filePath);
			// Lines rejected by Utils.hasValue are dropped first, so lineNum counts only the kept
			// lines, starting at 1. For lineNum 3, two kept lines are skipped and the third is
			// returned. For lineNum 0, limit(0) empties the stream, so get throws and the method
			// returns null. A line number past the end also returns null.
			return getFileContent(file, stream -> stream.filter(Utils::hasValue).skip(Math.max(lineNum - 1, 0))
					.limit(lineNum).findFirst().get());
		} catch (IOException e) {

			throw new MLException("File Read Failed.. ", e);
		} catch (NoSuchElementException e) {
			return null;
		}
	}

	public static <V> V getFileContent(final File file, final Function<Stream<String>, V> processor)
			throws IOException {
		// The stream is closed as soon as processor returns, so processor must consume it fully
		// and must not return it or a lazy view of it.
		try (final Stream<String> lines = Files.lines(Paths.get(file.getAbsolutePath()))) {
			return processor.apply(lines);
		}
	}

	/**
	 * Adds List into the text file and if the text file doesn't exist creates a new
	 * text file
	 * 
	 * @param list
	 * @param path
	 * 
	 */
	public static void appendListToFile(List<String> list, String path) throws MLException {
		String data = list.stream().collect(Collectors.joining("\n"));
		// Unlike writeStringAsFile, a newline is always written first, so a new or empty file
		// starts with a blank line. FileWriter creates a missing file but not missing parent
		// directories.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(path, true))) {
			writer.newLine();
			writer.write(data);
		} catch (IOException e) {
			throw new MLException("Error while appending list to file during update", e);
		}
	}

	/**
	 * Appends the lines of the source file to the destination file.
	 * 
	 * @param sourceFilePath
	 * @param destFilePath
	 * @param removeFirstLine
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void mergeFiles(final String sourceFilePath, final String destFilePath,
			final Boolean removeFirstLine) throws FileNotFoundException, IOException {
		// removeFirstLine is unboxed, so it must not be null.
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(new FileInputStream(new File(sourceFilePath))));
				BufferedWriter out = new BufferedWriter(new FileWriter(destFilePath, true))) {

			String aLine = null;

			if (removeFirstLine) {
				// The loop reads blank lines and then the first non-blank line, and stops with
				// that line unused, so it is discarded. Example: "", "", "header", "row1" leaves
				// only "row1" to copy.
				while ((aLine = in.readLine()) != null && aLine.trim().length() == 0) {
					// Skipping leading blank lines and the first non-blank line
				}
			}

			while ((aLine = in.readLine()) != null) {

				// The separator goes before each line, so the copied block always begins on a new
				// line of the destination.
				out.newLine();
				out.write(aLine);

			}

		}
	}

	public static void copyFilesInDirectoryToSingleFile(String srcDirPath, String destFilePath) throws IOException {
		// Files are appended in Files.walk order. The first file creates the destination by a
		// plain copy when none exists, and each later file is appended after a separator by
		// copyFile.
		FileUtils.getFileList(srcDirPath).stream().forEach(CustomLambdaUtils.rethrowConsumer(file -> {
			FileUtils.copyFile(file, destFilePath);
		}));
	}

	/**
	 * Unlike {@link org.apache.commons.io.FileUtils#copyFile(File, File)}, this
	 * method appends to the destination file if it already exists.
	 * 
	 * @param srcFilePath
	 * @param destFilePath
	 * @throws MLException
	 */
	public static void copyFile(String srcFilePath, String destFilePath) throws MLException {

		File srcFile = new File(srcFilePath);
		File dstFile = new File(destFilePath);

		// An existing destination gets a platform line separator and then the raw source bytes.
		// This happens even when the destination is empty, so such a file starts with a separator.
		if (dstFile.exists()) {

			try (BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(destFilePath, true))) {

				byte[] newLine = System.getProperty("line.separator").getBytes();
				bo.write(newLine);
				org.apache.commons.io.FileUtils.copyFile(srcFile, bo);

			} catch (IOException e) {
				throw new MLException(e.getMessage(), e);
			}
		} else {
			try {
				// When the destination is absent, the commons-io copy creates it with the source
				// content.
				org.apache.commons.io.FileUtils.copyFile(srcFile, dstFile);
			} catch (IOException e) {
				throw new MLException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Loads a configuration file and returns it as a Properties object
	 * 
	 * @param configFilePath
	 * @return Properties
	 * @throws MLException
	 */
	public static Properties loadProperties(String configFilePath) throws MLException {

		File configFile = new File(configFilePath);
		Properties props = new Properties();

		// FileReader decodes with the platform default charset before Properties parses the
		// key/value lines.
		try (FileReader reader = new FileReader(configFile);) {

			props.load(reader);

		} catch (IOException e) {
			throw new MLException("Failed to load property", e);
		}

		return props;
	}

	/**
	 * Compress the given folder to a Zip file.
	 * 
	 * @param sourcePath
	 * @param outputPath
	 * @throws MLException
	 */
	public static void zipFolder(String sourcePath, String outputPath) throws MLException {

		try {
			// Files.createFile fails when the target already exists, so any old archive is deleted
			// first. A missing parent directory still makes createFile fail.
			Files.deleteIfExists(Paths.get(outputPath));

			Path zipFilePath = Files.createFile(Paths.get(outputPath));

			try (ZipOutputStream zipOutputStream = new ZipOutputStream(Files.newOutputStream(zipFilePath));) {

				Path sourceDirPath = Paths.get(sourcePath);

				try (Stream<Path> paths = Files.walk(sourceDirPath)) {
					// Only non-directory paths get entries, so empty directories are not stored in
					// the archive.
					paths.filter(path -> !Files.isDirectory(path))
							.forEach(CustomLambdaUtils.rethrowConsumer(path -> {
								// Entry names are relative to the source folder: source /a with
								// file /a/b/c.txt gives "b/c.txt". The names use the platform
								// separator from Path.toString.
								ZipEntry zipEntry = new ZipEntry(sourceDirPath.relativize(path).toString());

								zipOutputStream.putNextEntry(zipEntry);
								// Each file is read whole into memory before it is written to the
								// entry.
								zipOutputStream.write(Files.readAllBytes(path));
								zipOutputStream.closeEntry();

					}));
				}

			}// auto-close

		} catch (IOException e) {

			throw new MLException("Error While compressing Files...", e);
		}
	}

	public static void unzipFolder(String zipPath, String destDir) throws MLException {

		try {
			try (ZipInputStream stream = new ZipInputStream(new FileInputStream(new File(zipPath)));) {

				ZipEntry entry;
				// The root is canonicalised so the startsWith check below compares resolved forms.
				// Path.startsWith compares whole name elements, so "/out2/x" is not under "/out".
				Path destRoot = new File(destDir).getCanonicalFile().toPath();

				while ((entry = stream.getNextEntry()) != null) {
					// Directory entries are skipped, because extractFiles creates parent
					// directories for each file.
					if (!entry.isDirectory()) {
						// Reject entries that would be extracted outside the target directory
						Path entryPath = new File(destDir, entry.getName()).getCanonicalFile().toPath();
						if (!entryPath.startsWith(destRoot)) {
							throw new IOException("Zip entry is outside the target directory: " + entry.getName());
						}
						// The target path is built from the raw entry name, which resolves to the
						// same place that was just checked.
						extractFiles(stream, destDir + File.separator + entry.getName());

					}
				}
			}
		} catch (IOException ex) {

			// Only IOException is wrapped here. An MLException from extractFiles propagates as it
			// is.
			throw new MLException("Error While extracting Files...", ex);
		}

	}

	private static void extractFiles(ZipInputStream stream, final String outpath) throws MLException {
		// createFile creates missing parent directories. FileOutputStream then truncates any
		// existing file.
		createFile(outpath);

		try (FileOutputStream output = new FileOutputStream(outpath)) {
			byte[] buffer = new byte[2048];
			int len;
			// The read returns only the bytes of the current entry and signals its end with -1,
			// which stops the loop.
			while ((len = stream.read(buffer)) > 0) {
				output.write(buffer, 0, len);
			}
		} catch (IOException e) {
			throw new MLException(e.getMessage(), e);
		}
	}

	public static JSONArray getJSONArrayFromDir(String dirPath) throws MLException {

		JSONArray jArray = new JSONArray();
		File folder = new File(dirPath);
		// listFiles returns null when dirPath is not a directory, which leaves the array empty.
		// The order of files is not specified, and one file that cannot be parsed aborts the whole
		// call.
		FileFilter filter = pathname -> !pathname.isHidden() && pathname.getName().endsWith(".conf");
		File[] files = folder.listFiles(filter);

		if (files != null) {
			for (File file : files) {
				JSONObject json = convertFileToJson(file);
				jArray.put(json);

			}

		}
		return jArray;
	}

	/**
	 * This method reads data line by line from a file, processes it and returns the
	 * result.
	 * 
	 * @param filePath
	 * @param parseData
	 * @param result
	 * @throws IOException
	 */
	public static <V> V readAndProcessData(String filePath, BiConsumer<String, V> parseData, V result)
			throws IOException {

		// result is the accumulator itself: parseData must change it in place line by line, and
		// the same object is returned. FileReader uses the platform default charset.
		try (BufferedReader br = new BufferedReader(new FileReader(new File(filePath)))) {
			String line;

			while ((line = br.readLine()) != null) {
				parseData.accept(line, result);
			}

			return result;
		}

	}

	/**
	 * This method used to create an Instance with given inputstream
	 * 
	 * @param filePath
	 * @param creator
	 * @throws IOException
	 */
	public static <V> V createInstance(String filePath, Function<InputStream, V> creator) throws IOException {

		// The stream is closed as soon as creator returns, so creator must finish reading before
		// it returns.
		try (InputStream inputStream = new FileInputStream(new File(filePath))) {
			return creator.apply(inputStream);
		}
	}

	
	
	/**
	 * Reads the given filepath which is in json, and returns the json object
	 * 
	 * @param filePath
	 * @return JSONObject
	 * @throws MLException
	 */
	public static JSONObject fileToJson(String filePath) throws MLException {

		try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(filePath));) {
			JSONTokener tokener = new JSONTokener(is);
			// Only IOException is wrapped, so a parse error escapes as an unchecked JSONException,
			// unlike convertFileToJson.
			return new JSONObject(tokener);

		} catch (IOException e) {
			throw new MLException("Cannot convert file to JSON object", e);
		}

	}

	/**
	 * 
	 * Convert file to string
	 * 
	 * @param string
	 * @return
	 * @throws MLException
	 */
	public static String convertFileToString(String string) throws MLException {

		try {
			// The file is decoded with the platform default charset.
			return org.apache.commons.io.FileUtils.readFileToString(new File(string));
		} catch (IOException e) {
			throw new MLException(e.getMessage(), e);
		}

	}

	/**
	 * Get count of number of lines in a file
	 * 
	 * @param path
	 * @return
	 * @throws MLException
	 */
	public static long countLines(String path) throws MLException {

		try (Stream<String> lines = Files.lines(Paths.get(path))) {
			// A trailing line terminator adds no extra line, so "a\nb\n" counts as 2.
			return lines.count();
		} catch (IOException e) {
			throw new MLException(e.getMessage(), e);
		}

	}
	
	public static boolean isEmpty(Path path) throws IOException {
		  // Returns true only for a directory with no entries. Regular files and missing paths
		  // give false, and findFirst stops at the first entry.
		  if (Files.isDirectory(path)) {
		      try (Stream<Path> entries = Files.list(path)) {
		          return !entries.findFirst().isPresent();
		      }
		  }
		  return false;
		}
	
	public static Path createTempFile(Path dir, String filename, String suffix) throws IOException {
		
		
	
	        // filename is passed as the prefix, and a generated part goes between it and suffix. A
	        // null suffix gives ".tmp".
	        return Files.createTempFile(dir, filename, suffix);

	   }
	
}
