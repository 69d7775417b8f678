/*
 * Manages one database transaction per service instance, backed by a pooled connection with
 * auto-commit switched off. The current transaction id and a map from id to open transactions are
 * kept as variables in the Groovy binding, so a transaction registered under the binding's id is
 * reused rather than opened again. startTransaction must come before commitTransaction or
 * rollbackTransaction, which do nothing while no transaction is held. Both clear the held
 * transaction, so the next start looks up or opens another.
 */
package com.dorsadex.odf.service;

import com.freedomoss.crowdcontrol.webharvest.plugin.datastore.dto.DataStoreTransaction;
import com.freedomoss.crowdcontrol.webharvest.plugin.datastore.service.DatabaseDataStoreServiceFactory;
import com.dorsadex.rpa.core.BindingUtils;
import com.dorsadex.utils.security.DatabaseProperties;

import groovy.lang.Binding;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.slf4j.Logger;

public class DBTransactionServiceImpl implements DBTransactionService {
	private static final String PARAM_TRANSACTION_ID = "transactionId";
	private static final String PARAM_DATASTORE_TRANSACTIONS = "databaseTransactions";
	
	private Logger logger;
	private Binding binding;
	private DatabaseDataStoreServiceFactory databaseDataStoreServiceFactory;
	private DatabaseProperties dsProperties;
	private DataStoreTransaction transaction;

	@Inject
	public DBTransactionServiceImpl(Logger logger, Binding binding) {
		this.logger = logger;
		this.binding = binding;
		this.transaction = null;
		// Read once here; every later getConnection call passes these same properties to the
		// factory to obtain its data source.
		this.dsProperties = (DatabaseProperties)BindingUtils.getTypedPropertyValue(binding, "dataStoreProperties");
		this.databaseDataStoreServiceFactory = DatabaseDataStoreServiceFactory.getInstance();
	}
	
	@Override
	public DataStoreTransaction startTransaction() throws SQLException {
		// Repeated calls return the held transaction and log only on the first.
		if (transaction == null) {
			transaction = getOrCreateTransaction();
			logger.info("Start database transaction '{}'", transaction.getId());
		}
		return transaction;
	}

	@Override
	public void commitTransaction() throws SQLException {
		if (transaction != null) {
			logger.info("Commit database transaction '{}'", transaction.getId());
			// If commit throws, closeTransaction is skipped and the transaction stays held, so the
			// caller can still roll it back.
			transaction.getConnection().commit();
			closeTransaction();
		}
	}

	@Override
	public void rollbackTransaction() {
		try {
			if (transaction != null) {
				logger.info("Rollback database transaction '{}'", transaction.getId());
				try {
					transaction.getConnection().rollback();
				} finally {
					closeTransaction();
				}
			}
		} catch (SQLException ex) {
			logger.error("Transaction rollback failed", ex);
		}			
	}

	@Override
	public DataStoreTransaction getTransaction() {
		return transaction;
	}

	// Reuses the transaction registered in the binding under the current id, or opens a new one.
	protected synchronized DataStoreTransaction getOrCreateTransaction() throws SQLException {
		DataStoreTransaction returnedTransaction = null;
		Map<String, DataStoreTransaction> transactionMap = getTransactions();
		String transactionId = getTransactionId();
		// A missing or non-String id gets a fresh UUID, which is written back to the binding; a
		// new id cannot match a map entry, so the lookup is skipped.
		if (transactionId == null) {
			transactionId = generateNewTransactionId();
		} else {
			returnedTransaction = transactionMap.get(transactionId);
		}
		
		if (returnedTransaction == null) {
			Connection connection = getConnection();
			returnedTransaction = new DataStoreTransaction(connection, transactionId);
			transactionMap.put(transactionId, returnedTransaction);
		}
		
		return returnedTransaction;
	}
	
	/**
	 * Turns auto-commit off so statements stay pending until commit or rollback. Returns null when
	 * the factory or its data source is null.
	 */
	protected Connection getConnection() throws SQLException {
		Connection connection = null;
		DataSource dataSource = (databaseDataStoreServiceFactory != null) ? 
				databaseDataStoreServiceFactory.getDataSource(dsProperties) : null;
		if (dataSource != null) {
			connection = dataSource.getConnection();
			if (connection != null) {
				connection.setAutoCommit(false);
			}
		}
		return connection;
	}
	
	protected void closeTransaction() throws SQLException {
		// Dropping it from the binding's map and the field lets the next startTransaction open a new one.
		transaction.close();
		// The map entry is removed by the id before the field is cleared, since clearing first
		// would leave nothing to read the id from.
		getTransactions().remove(transaction.getId());
		transaction = null;
	}

	private String getTransactionId() {
		Object transactionIdObj = BindingUtils.getTypedPropertyValue(binding, PARAM_TRANSACTION_ID);
		return (transactionIdObj instanceof String) ?
				(String)transactionIdObj : null;
	}

	private String generateNewTransactionId() {
		String transactionId = UUID.randomUUID().toString();
		binding.setVariable(PARAM_TRANSACTION_ID, transactionId);
		return transactionId;
	}

	private Map<String, DataStoreTransaction> getTransactions() {
		// On first use the map is created and stored in the binding, so later calls share that
		// same instance. An existing value is cast to the map type without any check.
		Object dsTransObj = BindingUtils.getTypedPropertyValue(binding, PARAM_DATASTORE_TRANSACTIONS);
		
		Map<String, DataStoreTransaction> result;
		if (dsTransObj != null) {
			result = (Map<String, DataStoreTransaction>)dsTransObj;
		} else {
			result = new HashMap<String, DataStoreTransaction>();
			binding.setVariable(PARAM_DATASTORE_TRANSACTIONS, result);
		}
		return result;
	}

}
