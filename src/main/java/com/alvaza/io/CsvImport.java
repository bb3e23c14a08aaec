package com.alvaza.io;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * 
 *	This class helps importing a CSV file, and gives the column indexes of the specified headers names as a Hash Map.
 *	The call for each column is then done by the appropriate column name.
 */
public class CsvImport {
	public static final String HEADER_ID = "id";
	public static final String HEADER_NAME = "name";
	public static final String HEADER_CLASS = "class";
	public static final String HEADER_DIVISION = "division";
	
	private int lineNumber;
    private boolean validated;
    private boolean isComma = true;
    private String line;
	private FileReader file;

	private BufferedReader br;
	public String[] values;
	public HashMap<String, Integer> headers;	// file headers name => column position
	
	/**
	 * Constructor
	 * @param filename
	 * @throws FileNotFoundException
	 */
	public CsvImport (String filename) throws FileNotFoundException{
		file = new FileReader(filename);
		br = new BufferedReader(file);
		br.markSupported();
		
		try {
			// The mark covers only the first 400 characters. getHeaders can rewind to it only
			// while no more than that has been read.
			br.mark(400);
		}catch(IOException ioEx){
		}
		
		headers = new HashMap<String, Integer>();

		lineNumber=0;
		validated = false;

	}

    /**
     * Reads the first line and picks the delimiter. Comma wins if it gives at least 3 fields;
     * otherwise semicolon is used if it gives 3. For example "id;name;class" gives 1 field on
     * comma and 3 on semicolon, so isComma becomes false.
     */
    public boolean validateFormat() {
        boolean valid = false;
        try {
            if ((line = br.readLine()) != null) {
                values = line.split(SplitPattern.COMMA.getValue());
                if(values.length<3){
                    values = line.split(SplitPattern.SEMICOLON.getValue());
                    if(values.length>=3) {
                        isComma = false;
                        valid = true;
                    }
                }else {
                    valid = true;
                }
            }

        } catch (IOException ioEx) {
            Log.e(this.getClass().getSimpleName() ,"Error reading file first line ");
            ioEx.printStackTrace();
        }
        // This is set even when the line was invalid or unreadable, so checkHeaders reuses the
        // stored line instead of reading a second one.
        validated = true;
        return valid;
    }

    /**
     * Rewinds to the mark set in the constructor, so the first line is read again and returned
     * with quotes stripped. Returns null if the rewind fails.
     */
    public String[] getHeaders(){
		try {
			if(br.markSupported()){
				br.reset();
				return this.getValues();
			}else if(lineNumber == 1){
				return this.values;
			}
		} catch(IOException e){
			return null;
		}

		return null;
	}
	
	
	/**
	 * Check if the current CSV line contains the id, name and class headers and store the corresponding column positions
	 * @return true if the id, name and class headers were all found
	 */
	public boolean checkHeaders(){
		try {
			// after validateFormat the header line has already been read
			if(!validated){
				line = br.readLine();
			}
			if (line != null) {
				lineNumber++;
				values = line.split(isComma ? SplitPattern.COMMA.getValue() : SplitPattern.SEMICOLON.getValue());
				int i = 0;
				boolean hasId = false;
				boolean hasName = false;
				boolean hasClass = false;
				for (String header : values){
					header = header.replaceAll("\"", "");	// Header cells may be quoted

					if(header != null && header != "") {                        
						if (HEADER_NAME.equalsIgnoreCase(header)) {
							// Keys are stored in lower case, so getValue must be called with the
							// HEADER_ constants. A later column with the same name overwrites an
							// earlier index.
							headers.put(HEADER_NAME.toLowerCase(), i);
							hasName = true;
						}
                        
						if (HEADER_ID.equalsIgnoreCase(header)) {
							headers.put(HEADER_ID.toLowerCase(), i);
							hasId = true;
						}
						
						if (HEADER_CLASS.equalsIgnoreCase(header)) {
							headers.put(HEADER_CLASS.toLowerCase(), i);
							hasClass = true;
						}
						// Division is optional and does not affect the result.
						if (HEADER_DIVISION.equalsIgnoreCase(header)) {
							headers.put(HEADER_DIVISION.toLowerCase(), i);
						}
					}
                    
					i++;

				}
				
				if (hasId && hasName && hasClass){
					return true;
				}
			}

		} catch (IOException ioEx) {
			Log.e(this.getClass().getSimpleName() ,"Error reading file line "+this.lineNumber);
		    ioEx.printStackTrace();
		}
			
		return false;
	}
	
	/**
	 * Read the next line 
	 * @return
	 */
	public boolean read(){
		try {
			if ((line = br.readLine()) != null) {
				lineNumber++;
				values = line.split(isComma ? SplitPattern.COMMA.getValue() : SplitPattern.SEMICOLON.getValue());
				
				return true;
			}
		}  catch (IOException ioEx) {
			   Log.e(this.getClass().getSimpleName() ,"Error reading file line "+this.lineNumber);
			   ioEx.printStackTrace();
		}
		return false;
	}
        
        /*
         * Get a specific value at a header column
         * @param header header name
         * @return
         */
	public String getValue(String header){
		// Returns null for an unknown header or a row too short for that column. Straight quotes,
		// right double quotes and U+FFFD replacement characters are removed.
		if(headers.containsKey(header) && values.length > headers.get(header)){
			return values[headers.get(header)].replaceAll("\"", "").replaceAll("\u201d", "").replaceAll("\uFFFD", "");
		}
		return null;
	}
	
    /**
     * Reads the next line and returns its formatted values
     */
	public String [] getValues(){
		try {
			// Each call reads one more line and advances lineNumber. It returns null at end of
			// file or on a read error.
			if ((line = br.readLine()) != null) {
				lineNumber++;
                String [] result = null;
                if(isComma){
				    result = line.split(SplitPattern.COMMA.getValue());
                }else{
                    result = line.split(SplitPattern.SEMICOLON.getValue());
                }

				for(int i=0;i<result.length;i++){
					result[i] = result[i].replaceAll("\"", "").replaceAll("\u201d", "").replaceAll("\uFFFD", "");
				}
				return result;
			}
		}  catch (IOException ioEx) {
			   Log.e(this.getClass().getSimpleName() ,"Error reading file line "+this.lineNumber);
			   ioEx.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Close the file
	 */
	public void close(){
		if(br!=null){
			try {
				br.close();
			} catch (IOException ioEx) {
			}
		}
	}

    private enum SplitPattern {
			/**
			 * Splits only on delimiters followed by an even number of quotes, so a delimiter
			 * inside a quoted field is kept. For example a,"b,c",d gives 3 fields.
			 */
			COMMA(",(?=(?:[^\"]*\"[^\"]*\")*(?![^\"]*\"))"),
			SEMICOLON(";(?=(?:[^\"]*\"[^\"]*\")*(?![^\"]*\"))");

        private String value;

        SplitPattern(String value) {
            this.value = value;
        }

        public String getValue(){
            return this.value;
        }
    }
}
