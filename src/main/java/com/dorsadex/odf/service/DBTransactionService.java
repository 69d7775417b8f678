/*
 * Starts, commits, rolls back and returns a database transaction, where starting and committing
 * may throw SQLException.
 */
package com.dorsadex.odf.service;

import com.freedomoss.crowdcontrol.webharvest.plugin.datastore.dto.DataStoreTransaction;

import java.sql.SQLException;

public interface DBTransactionService {
	DataStoreTransaction startTransaction() throws SQLException;

	void commitTransaction() throws SQLException;

	void rollbackTransaction();

	DataStoreTransaction getTransaction();
}
