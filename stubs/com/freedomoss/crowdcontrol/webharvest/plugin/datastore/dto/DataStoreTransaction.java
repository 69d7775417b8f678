// Stands in for the data store plug-in's transaction, which no registry serves: an id and the
// connection that the transaction runs on.
package com.freedomoss.crowdcontrol.webharvest.plugin.datastore.dto;

import java.sql.Connection;
import java.sql.SQLException;

public class DataStoreTransaction {
	private Connection connection;
	private String id;

	public DataStoreTransaction(Connection connection, String id) {
		this.connection = connection;
		this.id = id;
	}

	public Connection getConnection() {
		return connection;
	}

	public String getId() {
		return id;
	}

	// Closing a pooled connection hands it back to its pool.
	public void close() throws SQLException {
		connection.close();
	}
}
