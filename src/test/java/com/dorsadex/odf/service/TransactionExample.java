/*
 * Runs the service against a database named on the command line. It creates the item table,
 * commits two inserts, rolls back a third and then prints every name in a new transaction, so the
 * rolled-back row should be missing. Between starts, the service hands back the same connection
 * until commit or rollback.
 */
package com.dorsadex.odf.service;

import com.dorsadex.utils.security.DatabaseProperties;

import groovy.lang.Binding;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.LoggerFactory;

// Does the platform's part; the arguments are the JDBC URL, user and password.
public class TransactionExample {
	public static void main(String[] args) throws Exception {
		Binding binding = new Binding();
		binding.setVariable("dataStoreProperties", new DatabaseProperties(args[0], args[1], args[2]));
		DBTransactionService service = new DBTransactionServiceImpl(LoggerFactory.getLogger("example"), binding);

		Connection connection = service.startTransaction().getConnection();
		connection.createStatement().execute("CREATE TABLE IF NOT EXISTS item (name VARCHAR(50))");
		insert(connection, "first");
		insert(connection, "second");
		service.commitTransaction();
		// The commit above ended the transaction, so this insert runs in a new one, which the next
		// line rolls back.
		insert(service.startTransaction().getConnection(), "rolled back");
		service.rollbackTransaction();

		ResultSet rows = service.startTransaction().getConnection().createStatement().executeQuery("SELECT name FROM item");
		while (rows.next()) {
			System.out.println(rows.getString(1));
		}
		// Commits the reading transaction so that it too is ended.
		service.commitTransaction();
	}

	private static void insert(Connection connection, String name) throws Exception {
		PreparedStatement statement = connection.prepareStatement("INSERT INTO item VALUES (?)");
		statement.setString(1, name);
		statement.executeUpdate();
	}
}
