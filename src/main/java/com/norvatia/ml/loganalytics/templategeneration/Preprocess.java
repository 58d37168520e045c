package com.norvatia.ml.loganalytics.templategeneration;

import java.util.ArrayList;

/**
 * Helper class to tokanize the log message and also analyses about the tokens
 */
public class Preprocess {

  /**
   * Set by updateAlphaNumericCounts and read by the is* checks, which only hold for the array last
   * passed to it. This per-token state means one instance must not be shared between threads.
   */
  private int alphaCount = 0;
  private int numericCount = 0;
  private int specialCharCount = 0;

  /**
   * Gets tokens from the string.
   * 
   * @param message : message to split
   * @return String[] : Array of string splitted based on space
   */
  public String[] getTokensSpiltBasedOnSpace(String message) {
    // Leading whitespace yields an empty first token. An empty token has all counts at zero, so
    // isAlpha accepts it and getTokens keeps it.
    return message.split("\\s+");
  }

  /**
   * Updates class variables alphaCount, numericCount and specialChars count
   *
   * @param charArrayOfToken : character aray of token
   */
  public void updateAlphaNumericCounts(char[] charArrayOfToken) {

    // The locals replace the fields at the end, so counts never carry over from the previous
    // token. Letters and digits follow Character, so non-ASCII letters and digits count too.
    int specialCharCount = 0, alphaCount = 0, numericCount = 0;

    for (char eachChar : charArrayOfToken) {

      if (Character.isLetter(eachChar))
        alphaCount += 1;
      else if (Character.isDigit(eachChar)) {
        numericCount += 1;
      } else if (!(Character.isDigit(eachChar) || Character.isLetter(eachChar))) {
        specialCharCount += 1;
      } else
        break;

    }

    this.alphaCount = alphaCount;
    this.numericCount = numericCount;
    this.specialCharCount = specialCharCount;

  }

  /**
   * This method checks is token is alphabetic or not based on alphaCount
   * 
   * @param charArrayOfToken : token array of character representation
   * @return boolean : is alphabetic or not
   */
  public boolean isAlpha(char[] charArrayOfToken) {
    return alphaCount == charArrayOfToken.length;
  }

  /**
   * This method checks alphabetic and special character tokens
   * 
   * @param charArrayOfToken : token array of character representation
   * @return boolean : is alphabetic[include special character] or not
   */

  public boolean isAlphaWithSpecialCharacters(char[] charArrayOfToken) {
    return ((alphaCount + specialCharCount) == charArrayOfToken.length)
        && specialCharCount > 0 && alphaCount > 0;
  }

  /**
   * This method checks is token is numeric or not based on numericCount
   * 
   * @param charArrayOfToken : token array of character representation
   * @return boolean : is numeric or not
   */
  public boolean isNumeric(char[] charArrayOfToken) {
    return numericCount == charArrayOfToken.length;
  }

  /**
   * This method checks numeric and special character tokens
   * 
   * @param charArrayOfToken : token array of character representation
   * @return boolean : is numeric[include special character] or not
   */
  public boolean isNumericWithSpecialCharacters(char[] charArrayOfToken) {
    return ((numericCount + specialCharCount) == charArrayOfToken.length)
        && specialCharCount > 0 && numericCount > 0;
  }

  /**
   * This method checks alphanumeric tokens
   * 
   * @param charArrayToken : token array of character representation
   * @return boolean : is alphanumeric or not
   */
  public boolean isAlphaNumeric(char[] charArrayToken) {
    return ((alphaCount + numericCount) == charArrayToken.length)
        && alphaCount > 0 && numericCount > 0;

  }

  /**
   * This method checks alphanumeric tokens with special characters
   * 
   * @param charArrayToken : token array of character representation
   * @return boolean : is alphanumeric[incude special character] or not
   */
  public boolean isALphaNumericWithSpecialCharacters(char[] charArrayToken) {
    return ((alphaCount + numericCount + specialCharCount) == charArrayToken.length)
        && alphaCount > 0 && numericCount > 0 && specialCharCount > 0;

  }

  /**
   * This method checks special character tokens
   * 
   * @param charArrayOfToken : token array of character representation
   * @return boolean : is special character or not
   */
  public boolean isSpecialCharacters(char[] charArrayOfToken) {
    return specialCharCount == charArrayOfToken.length;
  }

  /**
   * This method tokenize the message based on space
   * <p>
   * Each token can be further splitted into multiple sub-tokens based on the
   * token's character types, these sub-tokens are stored in a array and returned
   * </p>
   * 
   * @param logMessage : log message of one line
   * @return String[] : tokens of one line
   */
  public String[] getTokens(String logMessage) {

    String[] tokens = getTokensSpiltBasedOnSpace(logMessage);
    ArrayList<String> processedTokens = new ArrayList<>();

    for (String eachToken : tokens) {

      char[] charArrayOfToken = eachToken.toCharArray();
      updateAlphaNumericCounts(charArrayOfToken);

      // Every character is a letter, a digit or special, so each token matches exactly one branch.
      // Single-type tokens and letter-digit mixes stay whole; other mixes are split.
      if (isAlpha(charArrayOfToken) || isNumeric(charArrayOfToken)
          || isSpecialCharacters(charArrayOfToken)
          || isAlphaNumeric(charArrayOfToken)) {
        processedTokens.add(eachToken);
      } else if (isNumericWithSpecialCharacters(charArrayOfToken)) {

        ArrayList<String> splitTokens = splitNumerics(eachToken);
        for (String eachSplitToken : splitTokens) {
          processedTokens.add(eachSplitToken);
        }

      } else if (isAlphaWithSpecialCharacters(charArrayOfToken)) {

        ArrayList<String> splitTokens = splitAlpha(eachToken);
        for (String eachSplitToken : splitTokens) {
          processedTokens.add(eachSplitToken);
        }

      } else if (isALphaNumericWithSpecialCharacters(charArrayOfToken)) {

        ArrayList<String> splitTokens = splitAlphaNumerics(eachToken);
        for (String eachSplitToken : splitTokens) {
          processedTokens.add(eachSplitToken);
        }
      } 
    }

    return processedTokens.toArray(new String[processedTokens.size()]);
  }

  /**
   * This method splits the number with special characters tokens into
   * sub-tokens
   * 
   * @param token : token which we have to split
   * @return ArrayList<String> : list of sub-tokens
   */

  public ArrayList<String> splitNumerics(String token) {

    char[] charArrayOfToken = token.toCharArray();
    int lengthOfToken = charArrayOfToken.length;

    ArrayList<String> splitTokens = new ArrayList<String>();
    int startIndex = 0, specialCharCount = 0;

    for (int eachChar = 0; eachChar < lengthOfToken; eachChar++) {

      // Digits, letters and '.' stay inside a run, so "1.5" stays whole; any other character
      // starts a separate special run. Example: "10:20.5" gives [10, :, 20.5].
      if (charArrayOfToken[eachChar] == '.'
          || Character.isDigit(charArrayOfToken[eachChar])
          || Character.isLetter(charArrayOfToken[eachChar])) {

      } else {

        if (startIndex != eachChar)
          splitTokens.add(token.substring(startIndex, eachChar));
        startIndex = eachChar;
        specialCharCount = eachChar;

        // The run ends at the next digit or letter, so a '.' inside it belongs to the run. The
        // outer loop then resumes one past the run's end, which is a digit or letter and needs no
        // check.
        for (int i = startIndex; i < lengthOfToken; i++) {
          if (Character.isDigit(charArrayOfToken[i])
              || Character.isLetter(charArrayOfToken[i]))
            break;
          specialCharCount = specialCharCount + 1;
        }
        splitTokens.add(token.substring(startIndex, specialCharCount));
        startIndex = specialCharCount;
        eachChar = startIndex;

      }
    }

    // With no split the whole token is returned. Otherwise the tail after the last run is added,
    // unless the run reached the end.
    if (startIndex == 0)
      splitTokens.add(token);
    else {
      if (specialCharCount != lengthOfToken)
        splitTokens.add(token.substring(specialCharCount, lengthOfToken));
    }

    return splitTokens;

  }

  /**
   * This method splits the alphabetic with special characters tokens into
   * sub-tokens
   * 
   * @param token : token which we have to split
   * @return ArrayList<String> : list of sub-tokens
   */

  public ArrayList<String> splitAlpha(String token) {

    char[] charArrayOfToken = token.toCharArray();
    int lengthOfToken = charArrayOfToken.length;

    ArrayList<String> splitTokens = new ArrayList<String>();
    int startIndex = 0, specialCharCount = 0;

    for (int eachChar = 0; eachChar < lengthOfToken; eachChar++) {
 
      // Only '=' splits, and not as the last character. Example: "key=value" gives [key, =,
      // value]; "a=" and "foo.bar" stay whole.
      if (eachChar != lengthOfToken - 1 && charArrayOfToken[eachChar] == '=') {
        if (startIndex != eachChar)
          splitTokens.add(token.substring(startIndex, eachChar));
        startIndex = eachChar;
        specialCharCount = eachChar;

        for (int i = startIndex; i < lengthOfToken; i++) {
          if (charArrayOfToken[i] == '=')
            specialCharCount++;
          else
            break;
        }

        splitTokens.add(token.substring(startIndex, specialCharCount));
        startIndex = specialCharCount;
        eachChar = startIndex;
      }

    }

    if (startIndex == 0)
      splitTokens.add(token);
    else {
      if (specialCharCount != lengthOfToken) {
        splitTokens.add(token.substring(specialCharCount, lengthOfToken));
      }
    }

    return splitTokens;

  }

  /**
   * This method splits the alphanumeric with special characters tokens into
   * sub-tokens
   * 
   * @param token : token which we have to split
   * @return ArrayList<String> : list of sub-tokens
   */
  public ArrayList<String> splitAlphaNumerics(String token) {

    char[] charArrayOfToken = token.toCharArray();
    int lengthOfToken = charArrayOfToken.length;

    ArrayList<String> splitTokens = new ArrayList<String>();
    int startIndex = 0, specialCharCount = 0;

    for (int eachChar = 0; eachChar < lengthOfToken; eachChar++) {

      // There is no split at letters, digits, the last character, a '.' between two digits or
      // parentheses, so "v1.2", "f(x1)" and "abc1;" stay whole. Example: "user@host1" gives [user,
      // @, host1].
      if (Character.isDigit(charArrayOfToken[eachChar])
          || Character.isLetter(charArrayOfToken[eachChar])) {

      } else if (eachChar == lengthOfToken - 1) {

      } else if (charArrayOfToken[eachChar] == '.'
          && eachChar != 0
          && eachChar != lengthOfToken - 1
          && (Character.isDigit(charArrayOfToken[eachChar + 1]))
          && (Character.isDigit(charArrayOfToken[eachChar - 1]))) {

      } else if (charArrayOfToken[eachChar] == '('
          || charArrayOfToken[eachChar] == ')') {

      } else {

        if (startIndex != eachChar)
          splitTokens.add(token.substring(startIndex, eachChar));
        startIndex = eachChar;
        specialCharCount = eachChar;

        for (int i = startIndex; i < lengthOfToken; i++) {
          if (Character.isDigit(charArrayOfToken[i])
              || Character.isLetter(charArrayOfToken[i]))
            break;

          // A '-' directly before a digit is left out of the run and stays with the number.
          // Example: "id:-5" gives [id, :, -5].
          if (i == lengthOfToken - 1)
            specialCharCount++;
          else if (charArrayOfToken[i] == '-'
              && Character.isDigit(charArrayOfToken[i + 1]))
            continue;
          else
            specialCharCount++;
        }

        splitTokens.add(token.substring(startIndex, specialCharCount));

        startIndex = specialCharCount;

        eachChar = startIndex;

      }

    }

    if (startIndex == 0) {
      splitTokens.add(token);
    } else {
      if (specialCharCount != lengthOfToken) {
        splitTokens.add(token.substring(specialCharCount, lengthOfToken));
      }
    }

    return splitTokens;

  }

}
