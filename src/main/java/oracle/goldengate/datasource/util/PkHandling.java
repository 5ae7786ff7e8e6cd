package oracle.goldengate.datasource.util;

import java.io.Serializable;

/**
 * This enumeration defines the possible actions to take when handling primary key changes.
 *
 */
public enum PkHandling implements Serializable {
	
	PK_ABEND("abend"),
	PK_UPDATE("update"),
	PK_DELETE_INSERT("delete-insert"),
	PK_DELETE_INSERT_INCREMENT_POS("delete-insert-increment-pos");
	
	private final String action;
	
	private PkHandling(String value) {
		this.action = value;
	}
	
	/**
	 * Matches the configured text regardless of case, so "Delete-Insert" selects PK_DELETE_INSERT;
	 * a null value never matches.
	 */
	public boolean compareAction(String value) {		
		return action.equalsIgnoreCase(value);		
	}
	

}
