// Stands in for the data store plug-in's factory, which no registry serves: it gives each
// DatabaseProperties one pooled DataSource from commons-dbcp2.
package com.freedomoss.crowdcontrol.webharvest.plugin.datastore.service;

import com.dorsadex.utils.security.DatabaseProperties;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;

public class DatabaseDataStoreServiceFactory {
	private static final DatabaseDataStoreServiceFactory INSTANCE = new DatabaseDataStoreServiceFactory();

	private Map<DatabaseProperties, DataSource> dataSources = new HashMap<>();

	public static DatabaseDataStoreServiceFactory getInstance() {
		return INSTANCE;
	}

	public synchronized DataSource getDataSource(DatabaseProperties properties) {
		if (properties == null) {
			return null;
		}
		return dataSources.computeIfAbsent(properties, key -> {
			BasicDataSource dataSource = new BasicDataSource();
			dataSource.setUrl(key.getUrl());
			dataSource.setUsername(key.getUsername());
			dataSource.setPassword(key.getPassword());
			return dataSource;
		});
	}
}
