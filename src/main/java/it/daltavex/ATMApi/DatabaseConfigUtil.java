/*
 * Run as a standalone program, this writes the OrmLite table config file ormlite_config.txt from
 * the annotated entity classes.
 */
package it.daltavex.ATMApi;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

	 public static void main(String[] args) throws Exception {
	        writeConfigFile("ormlite_config.txt");
	 }
}
