/*
 * Concrete PlaceDatabase. It registers the PlaceEntity table for change tracking, builds the open
 * helper at schema version 12, declares no migrations and no migration specs, and hands out a
 * single lazily created PlaceDao.
 */
package com.ixranix.khaledhabbachi.gpsstatus.data.database;

import core.DatabaseConfiguration;
import core.HelperSetup;
import core.TableTracker;

import helpers.OpenHelper;

import android.content.Context;

import providers.SwitchProvider;

import checks.NullChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dao.PlaceDao;

import sqlhelpers.DefaultOpenHelper;

public final class PlaceDatabase_Impl
	extends PlaceDatabase {

	public volatile PlaceDao _placeDao;

	@Override
	public final TableTracker createTableTracker() {
		// The tracker gets two empty maps, and PlaceEntity is the only table it names.
		HashMap map = new HashMap<>(
				0);
		HashMap map2 = new HashMap<>(
				0);
		return new TableTracker(
				this,
				map,
				map2,
				"PlaceEntity");
	}

	@Override
	public final OpenHelper createOpenHelper(DatabaseConfiguration configuration) {
		// The provider holds a reference back to this database and becomes the helper's delegate
		// below.
		var switchProvider = new SwitchProvider(
				20,
				this);
		NullChecks.checkParameter(
				configuration,
				"configuration");
		HelperSetup helperSetup = new HelperSetup();
		// This schema version goes to the helper, and getMigrations supplies no migrations to go
		// with it.
		helperSetup.version = 12;
		helperSetup.options = configuration.options;
		helperSetup.configuration = configuration;
		helperSetup.delegate = switchProvider;
		Context context = configuration.context;
		// The factory is only null-checked here; DefaultOpenHelper is built straight from the
		// context, name and setup.
		configuration.factory.getClass();
		String name = configuration.name;
		return new DefaultOpenHelper(
				context,
				name,
				helperSetup);
	}

	@Override
	public final List getMigrations(LinkedHashMap typedMap) {
		return new ArrayList();
	}

	@Override
	public final Set getMigrationSpecs() {
		return new HashSet();
	}

	@Override
	public final Map getTypeConverters() {
		HashMap<Class<PlaceDao>, List<Class>> hashMap = new HashMap<>();
		hashMap
			.put(
				PlaceDao.class,
				Collections.emptyList());
		return hashMap;
	}

	@Override
	public final PlaceDao placeDao() {
		// Double-checked locking. The volatile read lets later calls skip the lock, and the second
		// check inside synchronized stops two threads from each creating a PlaceDao.
		if (this._placeDao != null) {
			return this._placeDao;
		} else {
			synchronized (this) {
				if (this._placeDao == null) {
					this._placeDao = new PlaceDao(this);
				}
				return _placeDao;
			}
		}
	}
}
