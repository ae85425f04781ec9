/*
 * OrmLite entity for the Comuni table: a municipality name keyed by a fixed integer id.
 */
package it.daltavex.ATMApi;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Comuni")
public class Comune {
	
	@DatabaseField(id = true)
	public int Id;
	
	@DatabaseField
	public String NomeComune;
	
}
