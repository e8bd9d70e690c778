package com.ixranix.khaledhabbachi.gpsstatus.data.database;

import core.BaseDatabase;

import dao.PlaceDao;

/**
 * Database holding the PlaceEntity table.
 */
public abstract class PlaceDatabase
	extends BaseDatabase {

	/**
	 * Each call returns the DAO for this database; the generated subclass creates it once and then
	 * reuses it.
	 */
	public abstract PlaceDao placeDao();
}
