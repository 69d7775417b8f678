/*
 * Checks DBTransactionServiceImpl against an in-memory H2 database, with the Binding as the only
 * channel: dataStoreProperties goes in, transactionId and the databaseTransactions map come out.
 * Rows are written through the service's connection and counted through a separate one, so a row
 * shows only once committed.
 */
package com.dorsadex.odf.service;

import static org.junit.Assert.*;

import com.dorsadex.utils.security.DatabaseProperties;
import com.freedomoss.crowdcontrol.webharvest.plugin.datastore.dto.DataStoreTransaction;

import groovy.lang.Binding;

import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;

public class DBTransactionServiceImplTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own database, and
	 * DB_CLOSE_DELAY=-1 keeps it alive after its connections close.
	 */
	private String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
	private Binding binding = new Binding();
	private List<String> logged = new ArrayList<>();
	/**
	 * Field initializers run in order, so binding and logged already exist when newService runs
	 * here.
	 */
	private DBTransactionService service = newService();

	@Before
	public void createTable() throws SQLException {
		// Cannot clash, since the database is new for each test.
		DriverManager.getConnection(url).createStatement().execute("CREATE TABLE item (id INT)");
	}

	@Test
	public void startRegistersTransactionInBinding() throws SQLException {
		DataStoreTransaction transaction = service.startTransaction();
		assertFalse(transaction.getConnection().getAutoCommit());
		assertEquals(transaction.getId(), binding.getVariable("transactionId"));
		assertSame(transaction, ((Map<?, ?>)binding.getVariable("databaseTransactions")).get(transaction.getId()));
		// While a transaction is open, starting again returns that same one.
		assertSame(transaction, service.startTransaction());
	}

	@Test
	public void shareThroughBinding() throws SQLException {
		// Two services over one binding share a transaction.
		assertSame(service.startTransaction(), newService().startTransaction());

		binding = new Binding();
		binding.setVariable("transactionId", "given");
		assertEquals("given", newService().startTransaction().getId());
		assertNotNull(((Map<?, ?>)binding.getVariable("databaseTransactions")).get("given"));

		// With a non-string id, the binding's transactionId must end up equal to the started
		// transaction's id.
		binding.setVariable("transactionId", 7);
		assertEquals(newService().startTransaction().getId(), binding.getVariable("transactionId"));
	}

	@Test
	public void commitMakesRowsVisibleAndNextStartIsNew() throws SQLException {
		insert(1);
		// The counting connection cannot see the uncommitted row.
		assertEquals(0, count());
		service.commitTransaction();
		assertEquals(1, count());
		// Commit ends the transaction, so the next insert starts a fresh one.
		assertNull(service.getTransaction());
		insert(2);
		service.commitTransaction();
		assertEquals(2, count());
	}

	@Test
	public void rollbackDropsRows() throws SQLException {
		insert(1);
		service.rollbackTransaction();
		assertEquals(0, count());
		assertNull(service.getTransaction());
	}

	@Test
	public void failedRollbackIsLoggedAndNothingStartedDoesNothing() throws SQLException {
		// With nothing started, commit and rollback log nothing.
		service.commitTransaction();
		service.rollbackTransaction();
		assertTrue(logged.isEmpty());
		// Closing the connection makes the rollback fail, which must reach the logger's error
		// method.
		service.startTransaction().getConnection().close();
		service.rollbackTransaction();
		assertTrue(logged.contains("error"));
	}

	private DBTransactionService newService() {
		binding.setVariable("dataStoreProperties", new DatabaseProperties(url, "", ""));
		// Records the name of each Logger method called and returns null.
		Logger logger = (Logger)Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class},
				(proxy, method, args) -> {
					logged.add(method.getName());
					return null;
				});
		return new DBTransactionServiceImpl(logger, binding);
	}

	private void insert(int id) throws SQLException {
		PreparedStatement statement = service.startTransaction().getConnection().prepareStatement("INSERT INTO item VALUES (?)");
		statement.setInt(1, id);
		statement.executeUpdate();
	}

	private int count() throws SQLException {
		ResultSet rows = DriverManager.getConnection(url).createStatement().executeQuery("SELECT COUNT(*) FROM item");
		rows.next();
		return rows.getInt(1);
	}
}
