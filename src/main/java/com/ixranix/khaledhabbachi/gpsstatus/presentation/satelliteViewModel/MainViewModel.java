/*
 * Holds the GPS status screens' state in five mutable state streams and keeps them in step as
 * sensor, GNSS, location and place data arrive. The constructor seeds each stream with empty
 * defaults and subscribes to the sensor stream. It then records a GPS status of None or Error, or
 * starts GNSS and location collection. Location updates go through applyLocationUpdate, which
 * first recomputes sun and moon paths and then merges the fix into every stream. Each write here
 * is a read, copy and compareAndSet loop, so a concurrent change makes the loop retry on the fresh
 * value instead of being overwritten.
 */
package com.ixranix.khaledhabbachi.gpsstatus.presentation.satelliteViewModel;

import core.FlowStep;

import uistate.CompassState;
import uistate.GpsInfo;
import uistate.MapSettings;
import uistate.OrientationInfo;
import uistate.SatelliteUiState;
import uistate.SensorReadings;
import uistate.SensorState;

import screenstate.GnssUiState;
import screenstate.LocationUiState;

import jobs.FeatureCollector;
import jobs.GnssStatusCollector;
import jobs.InitUiLauncher;
import jobs.LocationCollector;
import jobs.PlacesCollector;
import jobs.SensorCollector;
import jobs.StartCollectingJob;

import formats.AngleFormat;

import astro.AstronomyUtils;

import listutils.ListSizes;
import listutils.NoItems;

import androidx.lifecycle.S_2;
import androidx.lifecycle.ViewModel;

import checks.NullChecks;

import java.util.ArrayList;
import java.util.Calendar;

import celestial.MoonPosition;
import celestial.ObserverLocation;
import celestial.SunPosition;

import coordinates.EquatorialCoords;
import coordinates.PositionSample;

import async.Launcher;

import lists.ListFactory;

import repositories.GnssStatusFlow;
import repositories.GnssStatusRepository;
import repositories.LocationDataSource;
import repositories.LocationFlow;
import repositories.PlacesRepository;
import repositories.PlacesSearchFlow;
import repositories.SensorDataSource;
import repositories.SensorFlow;
import repositories.SunMoonInfoRepository;

import features.FeatureFlags;

import streams.MutableStateStream;
import streams.SharedStream;
import streams.StartPolicy;
import streams.StateStream;
import streams.Streams;

import models.ChartPoint;
import models.LocationFix;
import models.SatelliteInfo;
import models.SensorStatus;
import models.SkyChartData;

import gpsstate.GpsState;

public final class MainViewModel
	extends ViewModel {

	public final PlacesRepository placesRepository;

	public final MutableStateStream gnssUiState;

	/**
	 * This is the same instance as gnssUiState, and sensorStateFlow, compassStateFlow and
	 * mainStateFlow are likewise aliases of their pairs.
	 */
	public final MutableStateStream gnssUiStateFlow;

	public final ArrayList history;

	public final SunMoonInfoRepository sunMoonInfoRepository;

	public final GnssStatusRepository gnssStatusRepository;

	public final MutableStateStream sensorState;

	public final MutableStateStream sensorStateFlow;

	public final MutableStateStream compassState;

	public final MutableStateStream compassStateFlow;

	public final MutableStateStream mainState;

	public final MutableStateStream mainStateFlow;

	/**
	 * startCollecting sets this on its first call, so the GNSS and location streams are subscribed
	 * at most once per instance through that method.
	 */
	public boolean started;

	public final FeatureFlags featureFlags;

	/**
	 * Holds the LocationUiState. searchPlaces and applyLocationUpdate write it, and
	 * updateSunMoonPaths reads its rise, transit and set times.
	 */
	public final MutableStateStream featureUiState;

	/**
	 * Read-only state derived from featureUiState through InitUiLauncher. It starts as an empty
	 * LocationUiState until the derived flow emits.
	 */
	public final StateStream uiState;

	public final LocationDataSource locationDataSource;

	public int refreshCount;

	/**
	 * Every dependency is null-checked first. The sensor source is not kept in a field because it
	 * is consumed only once, by the shared sensor stream built below.
	 */
	public MainViewModel(
			GnssStatusRepository gnssStatusRepository,
			SensorDataSource sensorDataSource,
			LocationDataSource locationDataSource,
			PlacesRepository placesRepository,
			SunMoonInfoRepository sunMoonInfoRepository,
			FeatureFlags feature) {
		NullChecks.checkParameter(
				gnssStatusRepository,
				"gnssStatusRepository");
		NullChecks.checkParameter(
				sensorDataSource,
				"sensorDataSource");
		NullChecks.checkParameter(
				locationDataSource,
				"locationDataSource");
		NullChecks.checkParameter(
				placesRepository,
				"placesRepository");
		NullChecks.checkParameter(
				sunMoonInfoRepository,
				"sunMoonInfoRepository");
		NullChecks.checkParameter(
				feature,
				"feature");
		super();
		this.gnssStatusRepository = gnssStatusRepository;
		this.locationDataSource = locationDataSource;
		this.placesRepository = placesRepository;
		this.sunMoonInfoRepository = sunMoonInfoRepository;
		this.featureFlags = feature;
		this.history = new ArrayList();
		NoItems noItems = NoItems.INSTANCE;
		OrientationInfo orientationInfo = new OrientationInfo();
		SensorReadings sensorReadings = new SensorReadings();
		GpsInfo gpsInfo = new GpsInfo();
		// The map settings start with GpsState.OFF, both flags false, a zero count and the shared
		// empty item list.
		MapSettings mapSettings = new MapSettings(
				GpsState.OFF,
				false,
				false,
				0,
				noItems);
		SatelliteUiState cont = new SatelliteUiState(
				null,
				0.0F,
				-90.0F,
				0.0F,
				-90.0F,
				0.5F,
				noItems,
				null,
				null,
				0.0,
				orientationInfo,
				sensorReadings,
				gpsInfo,
				mapSettings);
		this.mainState = Streams.mutableOf(cont);
		this.mainStateFlow = mainState;
		OrientationInfo orientationInfo1 = new OrientationInfo();
		GpsInfo gpsInfo1 = new GpsInfo();
		SensorReadings sensorReadings1 = new SensorReadings();
		// The compass and sensor states get their own holder objects, so a copy into one stream
		// never touches the holders of another.
		CompassState compassState = new CompassState(0.0F, null, null, 0.0, orientationInfo1, gpsInfo1, sensorReadings1);
		this.compassState = Streams.mutableOf(compassState);
		this.compassStateFlow = this.compassState;
		OrientationInfo orientationInfo2 = new OrientationInfo();
		GpsInfo gpsInfo2 = new GpsInfo();
		SensorReadings sensorReadings2 = new SensorReadings();
		SensorState sensorState = new SensorState(0.0F, null, null, 0.0, orientationInfo2, gpsInfo2, sensorReadings2);
		this.sensorState = Streams.mutableOf(sensorState);
		this.sensorStateFlow = this.sensorState;
		AngleFormat horizonAngleFormat = AngleFormat.DD;
		ArrayList moonChartData = null;
		// 0xffff & 0x4000 is 0x4000, and 0xffff & 0x8000 is 0x8000, so both tests are always true
		// and both chart lists start empty rather than null.
		if ((0xffff & 0x4000) != 0) {
			moonChartData = new ArrayList();
		}
		ArrayList sunChartData = null;
		if ((0xffff & 0x8000) != 0) {
			sunChartData = new ArrayList();
		}
		// Latitude and longitude start at -1.0, and every time and position starts at zero, until
		// updateSunMoonPaths replaces this chart.
		SkyChartData skyChartData = new SkyChartData(-1.0, -1.0, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0L, 0L, 0L, 0L, 0L, 0L, 0.0F, moonChartData, sunChartData);
		GnssUiState gnssUiState = new GnssUiState(false, horizonAngleFormat, skyChartData);
		this.gnssUiState = Streams.mutableOf(gnssUiState);
		this.gnssUiStateFlow = this.gnssUiState;
		this.featureUiState = Streams.mutableOf(new LocationUiState());
		InitUiLauncher initUiLauncher = new InitUiLauncher(
				this,
				null);
		// The derived state is built from InitUiLauncher together with featureUiState, and new
		// LocationUiState() is its value before the first emission.
		this.uiState = Streams.toState(
				new FlowStep(
					initUiLauncher,
					featureUiState),
				S_2.h(this),
				StartPolicy.of(2),
				new LocationUiState());
		// The sensor stream is shared so one upstream feeds FeatureCollector. It is subscribed in
		// the constructor regardless of the GPS branch below.
		SharedStream flow = Streams.share(
				Streams.fromBlock(new SensorFlow(sensorDataSource, null)),
				S_2.h(this));
		FeatureCollector featureCollector = new FeatureCollector(
				this,
				null);
		Streams.collectIn(
			new FlowStep(
				flow,
				featureCollector),
			S_2.h(this));
		// There are three outcomes: no GPS hardware records GpsState.None, GPS present but
		// disabled records GpsState.Error, and only when both checks pass does startCollecting
		// subscribe to GNSS and location data.
		if (!feature.gpsAvailable) {
			Object current;
			SatelliteUiState current_1;
			GpsState gpsState;
			// The loop reads the current state, builds a copy whose status list holds one
			// SensorStatus, and stores it only if the stream still holds the value just read;
			// otherwise it rereads and tries again.
			do {
				current = mainStateFlow.getValue();
				current_1 = (SatelliteUiState) current;
				gpsState = GpsState.None;
			} while (!mainStateFlow.compareAndSet(
					current,
					SatelliteUiState.copy(
						current_1,
						null,
						0.0F,
						0.0F,
						0.0F,
						0.0F,
						0.0F,
						null,
						null,
						null,
						0.0,
						null,
						null,
						null,
						ListFactory.listOf(new SensorStatus(gpsState,
								false,
								0,
								null,
								null,
								62)),
						8191)));
		} else {
			// This is the same retry loop as above, but it records GpsState.Error because GPS
			// exists and is switched off.
			if (!feature.gpsEnabled) {
				Object current;
				SatelliteUiState current_1;
				GpsState gpsState;
				do {
					current = mainStateFlow.getValue();
					current_1 = (SatelliteUiState) current;
					gpsState = GpsState.Error;
				} while (!mainStateFlow.compareAndSet(
						current,
						SatelliteUiState.copy(
							current_1,
							null,
							0.0F,
							0.0F,
							0.0F,
							0.0F,
							0.0F,
							null,
							null,
							null,
							0.0,
							null,
							null,
							null,
							ListFactory.listOf(new SensorStatus(gpsState,
									false,
									0,
									null,
									null,
									62)),
							8191)));
			} else this.startCollecting();
		}
	}

	/**
	 * Builds today's sky chart for the given coordinates. It computes the current sun and moon
	 * positions, the moon illumination, and 15-minute path samples with rise, transit and set
	 * events spliced in. It writes the results into gnssUiState and mainState, then launches
	 * StartCollectingJob.
	 */
	public final void updateSunMoonPaths(double lat, double lon) {
		this.sunMoonInfoRepository.getClass();
		Calendar cal = Calendar.getInstance();
		// getRawOffset is in milliseconds and excludes daylight saving, so dividing by 3.6e6 gives
		// whole-zone hours; for example, 3,600,000 ms gives 1.0.
		float tzHours = cal.getTimeZone().getRawOffset() / 3.6E06F;
		// The calendar fields are YEAR, MONTH (zero-based, hence the +1), DAY_OF_MONTH,
		// HOUR_OF_DAY, MINUTE and SECOND, so this Julian day is the present moment.
		double jd = AstronomyUtils.julianDay(
			cal.get(1),
			cal.get(2) + 1,
			cal.get(5),
			cal.get(11),
			cal.get(12),
			cal.get(13),
			tzHours);
		ObserverLocation observer = new ObserverLocation(
				lat,
				lon,
				tzHours);
		// These positions for the present moment become the sun and moon x and y values in both
		// state streams.
		EquatorialCoords moonEq = observer.moonAt(jd);
		EquatorialCoords sunEq = observer.sunAt(jd);
		double obliquity = AstronomyUtils.obliquity(jd);
		SunPosition sunPosition = observer.sun;
		// sunPos is used only in the illumination formula. An x difference of 180 gives (cos 0 +
		// 1) / 2 = 1, a difference of 90 gives 0.5, and a difference of 0 gives (cos π + 1) / 2 =
		// 0.
		EquatorialCoords sunPos = sunPosition.position(
			jd,
			obliquity);
		// lit fraction of the disc, from the angle between both bodies
		float illumination = (float) ((Math.cos(Math.PI
				- Math.toRadians(MoonPosition.coordinates(jd - 0.005777777777777778, AstronomyUtils.obliquity(jd)).x - sunPos.x)) + 1) / 2);
		// This is today's midnight with a zero offset. Each sample converts local hours by adding
		// hour/24 and subtracting tzHrs/24 from it.
		double midnightJd = AstronomyUtils.julianDay(
			cal.get(1),
			cal.get(2) + 1,
			cal.get(5),
			0,
			0,
			0,
			0.0F);
		// one sample every 15 minutes over the whole day
		ArrayList moonSamples = new ArrayList();
		float tzHrs = observer.timeZone;
		// With i from 0 to 96 the hours run 0.0, 0.25, and so on up to 24.0, so both midnights are
		// included. For example, i = 24 is 6.0 h, and with tzHrs = 2 it is sampled at midnightJd +
		// 0.25 - 0.0833.
		for (int i = 0; i < 97; i++) {
			double dayFraction = i * 15.0 / 60.0;
			moonSamples.add(new PositionSample(
					dayFraction,
					observer.moonAt(dayFraction / 24.0 + (midnightJd - tzHrs / 24.0)),
					-1));
		}

		ArrayList sunSamples = new ArrayList();
		for (int i = 0; i < 97; i++) {
			double dayFraction = i * 15.0 / 60.0;
			sunSamples.add(new PositionSample(
					dayFraction,
					observer.sunAt(dayFraction / 24.0 + (midnightJd - tzHrs / 24.0)),
					-1));
		}

		int dayOffset = 0;
		// Only the first three entries of the result are read below. An entry below zero is
		// skipped, so a day without that event gets no marker.
		double[] sunEvents = SunPosition.eventTimes(
			sunPosition,
			midnightJd,
			observer.latitude,
			observer.longitude,
			observer.timeZone,
			dayOffset,
			224);
		// insert each event time between the two samples around it
		for (int event = 0; event < 3; event++) {
			// The size is reread for each event, so a later event searches a list that already
			// holds earlier insertions. An event at 6.1 h falls between the samples at 6.0 (index
			// 24) and 6.25 (index 25) and is inserted at index 25. break stops after the first
			// bracketing pair, so each event is added at most once. The event number 0 to 2 is
			// stored as eventIndex, while the regular samples carry -1.
			int size = sunSamples.size();
			for (int i = 1; i < size; i++) {
				if (sunEvents[event] >= 0.0) {
					double from = ((PositionSample) sunSamples.get(i - 1)).hour;
					double to = ((PositionSample) sunSamples.get(i)).hour;
					double time = sunEvents[event];
					if (from <= time && time <= to) {
						sunSamples.add(
							i,
							new PositionSample(
								time,
								observer.sunAt(time / 24.0 + (midnightJd - tzHrs / 24.0)),
								event));
						break;
					}
				}
			}
		}

		MoonPosition moonPosition = observer.moon;
		double[] moonEvents = MoonPosition.eventTimes(
			moonPosition,
			midnightJd,
			observer.latitude,
			observer.longitude,
			observer.timeZone,
			dayOffset);
		// The moon events are spliced in the same way, with the same 0 to 2 event tags and the
		// same rule of skipping negative times.
		for (int event = 0; event < 3; event++) {
			int size = moonSamples.size();
			for (int i = 1; i < size; i++) {
				if (moonEvents[event] >= 0.0) {
					double from = ((PositionSample) moonSamples.get(i - 1)).hour;
					double to = ((PositionSample) moonSamples.get(i)).hour;
					double time = moonEvents[event];
					if (from <= time && time <= to) {
						moonSamples.add(
							i,
							new PositionSample(
								time,
								observer.moonAt(time / 24.0 + (midnightJd - tzHrs / 24.0)),
								event));
						break;
					}
				}
			}
		}

		float hours = cal.get(11);
		// The cast applies before the division, so minutes divide as floats; 14:30 gives 14 +
		// 30/60 = 14.5.
		float currentTimeOfDay = (float) cal.get(12) / 60 + hours;
		// Each sample becomes a float ChartPoint holding hour, x, y, z and eventIndex, so the
		// event markers survive into the chart lists.
		ArrayList moonChartData = new ArrayList(ListSizes.sizeOrDefault(moonSamples, 10));
		for (PositionSample sample : (ArrayList<PositionSample>) moonSamples) {
			NullChecks.checkParameter(sample, "<this>");
			EquatorialCoords coords;
			moonChartData.add(new ChartPoint((float) sample.hour, (float) (coords = sample.coords).x, (float) coords.y, (float) coords.z, sample.eventIndex));
		}
		ArrayList sunChartData = new ArrayList(ListSizes.sizeOrDefault(sunSamples, 10));
		for (PositionSample sample : (ArrayList<PositionSample>) sunSamples) {
			NullChecks.checkParameter(sample, "<this>");
			EquatorialCoords coords;
			sunChartData.add(new ChartPoint((float) sample.hour, (float) (coords = sample.coords).x, (float) coords.y, (float) coords.z, sample.eventIndex));
		}

		float moonY = (float) moonEq.y;
		float moonX = (float) moonEq.x;
		float sunY = (float) sunEq.y;
		float sunX = (float) sunEq.x;
		// 0x1f83 has none of the bits 0x4, 0x8, 0x10, 0x20, 0x40, 0x2000, 0x4000 or 0x8000 set, so
		// none of these resets fire and the computed values pass through unchanged.
		if ((0x1f83 & 4) != 0) {
			sunX = 0.0F;
		}

		if ((0x1f83 & 8) != 0) {
			sunY = 0.0F;
		}

		if ((0x1f83 & 0x10) != 0) {
			moonX = 0.0F;
		}

		if ((0x1f83 & 0x20) != 0) {
			moonY = 0.0F;
		}

		if ((0x1f83 & 0x40) != 0) {
			illumination = 0.0F;
		}

		if ((0x1f83 & 0x2000) != 0) {
			currentTimeOfDay = 0.0F;
		}

		if ((0x1f83 & 0x4000) != 0) {
			moonChartData = new ArrayList();
		}

		if ((0x1f83 & 0x8000) != 0) {
			sunChartData = new ArrayList();
		}

		MutableStateStream gnssFlow;
		Object previous;
		GnssUiState current;
		long chartSunRise;
		long chartSunTransit;
		long chartSunSet;
		long chartMoonRise;
		long chartMoonTransit;
		long chartMoonSet;
		// The rise, transit and set times come from featureUiState as it stands before
		// applyLocationUpdate stores the new info, and applyLocationUpdate then overwrites them in
		// the chart. 0xe07c has none of the bits 0x80 to 0x1000 set, so each time passes through
		// unchanged.
		do {
			gnssFlow = this.gnssUiState;
			previous = gnssFlow.getValue();
			current = (GnssUiState) previous;
			MutableStateStream locationFlow = this.featureUiState;
			long sunRise = ((LocationUiState) locationFlow.getValue()).satelliteInfo.sunRise;
			long sunTransit = ((LocationUiState) locationFlow.getValue()).satelliteInfo.sunTransit;
			long moonRise = ((LocationUiState) locationFlow.getValue()).satelliteInfo.moonRise;
			long moonTransit = ((LocationUiState) locationFlow.getValue()).satelliteInfo.moonTransit;
			long sunSet = ((LocationUiState) locationFlow.getValue()).satelliteInfo.sunSet;
			long moonSet = ((LocationUiState) locationFlow.getValue()).satelliteInfo.moonSet;
			chartSunRise = (0xe07c & 0x80) != 0 ? 0L : sunRise;
			chartSunTransit = (0xe07c & 0x100) != 0 ? 0L : sunTransit;
			chartSunSet = (0xe07c & 0x200) != 0 ? 0L : sunSet;
			chartMoonRise = (0xe07c & 0x400) != 0 ? 0L : moonRise;
			chartMoonTransit = (0xe07c & 0x800) != 0 ? 0L : moonTransit;
			chartMoonSet = (0xe07c & 0x1000) != 0 ? 0L : moonSet;
		} while (!gnssFlow.compareAndSet(
				previous,
				GnssUiState.copy(
					current,
					true,
					null,
					new SkyChartData(
						lat,
						lon,
						sunX,
						sunY,
						moonX,
						moonY,
						illumination,
						chartSunRise,
						chartSunTransit,
						chartSunSet,
						chartMoonRise,
						chartMoonTransit,
						chartMoonSet,
						currentTimeOfDay,
						moonChartData,
						sunChartData),
					2)));

		// This loop copies the same sun and moon x and y values and the illumination into the main
		// state, so it matches the sky chart.
		MutableStateStream mainFlow;
		Object value;
		do {
			mainFlow = this.mainState;
		} while (!mainFlow.compareAndSet(
				value = mainFlow.getValue(),
				SatelliteUiState.copy(
					(SatelliteUiState) value,
					null,
					sunX,
					sunY,
					moonX,
					moonY,
					illumination,
					null,
					null,
					null,
					0.0,
					null,
					null,
					null,
					null,
					16321)));

		// StartCollectingJob is launched only after both streams hold the new chart.
		Launcher.launch(
			S_2.h(this),
			null,
			0,
			new StartCollectingJob(
				this,
				null),
			3);
	}

	/**
	 * A second call returns at once. The first call shares the GNSS status stream to
	 * GnssStatusCollector and the location stream to LocationCollector.
	 */
	public final void startCollecting() {
		if (this.started) {
			return;
		} else {
			this.started = true;
			GnssStatusRepository repository = this.gnssStatusRepository;
			repository.getClass();
			SharedStream flow = Streams.share(
					Streams.fromBlock(
						new GnssStatusFlow(
							repository,
							null)),
					S_2.h(
						this));
			GnssStatusCollector gnssStatusCollector = new GnssStatusCollector(
					this,
					null);
			Streams.collectIn(
				new FlowStep(
					flow,
					gnssStatusCollector),
				S_2.h(
					this));
			LocationDataSource locationSource = this.locationDataSource;
			locationSource.getClass();
			SharedStream flow_1 = Streams.share(
					Streams.fromBlock(
						new LocationFlow(
							locationSource,
							null)),
					S_2.h(
						this));
			LocationCollector locationCollector = new LocationCollector(
					this,
					null);
			Streams.collectIn(
				new FlowStep(
					flow_1,
					locationCollector),
				S_2.h(
					this));
			return;
		}

	}

	/**
	 * First sets the location state's boolean to true through a retry loop. It then starts a
	 * shared place search for the given coordinates, collected by SensorCollector, and launches
	 * PlacesCollector.
	 */
	public final void searchPlaces(double lat,
			double lon) {
		MutableStateStream locationFlow;
		Object value;
		do {
			locationFlow = this.featureUiState;
		} while (!locationFlow.compareAndSet(
				value = locationFlow.getValue(),
				LocationUiState.copy(
					(LocationUiState) value,
					true,
					null,
					2)));

		// A new shared search stream is built on every call; earlier searches are not cancelled
		// here.
		PlacesRepository repository = this.placesRepository;
		repository.getClass();
		SharedStream flow = Streams.share(
				Streams.fromBlock(new PlacesSearchFlow(
					repository,
					lat,
					lon,
					null)),
				S_2.h(
					this));
		SensorCollector sensorCollector = new SensorCollector(
				this,
				null);
		Streams.collectIn(
			new FlowStep(
				flow,
				sensorCollector),
			S_2.h(
				this));
		Launcher.launch(
			S_2.h(
				this),
			null,
			0,
			new PlacesCollector(
				this,
				null),
			3);
	}

	/**
	 * Order matters: updateSunMoonPaths runs first and reads the old event times, then the steps
	 * below store the new info and overwrite those times in the sky chart.
	 */
	public static final void applyLocationUpdate(MainViewModel model,
			SatelliteInfo info) {
		model.getClass();
		LocationFix fix = info.location;
		model.updateSunMoonPaths(
			fix.latitude,
			fix.longitude);

		MutableStateStream locationFlow;
		Object previous;
		LocationUiState current;
		SatelliteInfo previousInfo;
		double placeDistance;
		// The new SatelliteInfo replaces the old one but keeps the previous place name, distance
		// and address, so place search results survive location updates. The boolean is reset to
		// false.
		do {
			locationFlow = model.featureUiState;
			previous = locationFlow.getValue();
			current = (LocationUiState) previous;
			previousInfo = current.satelliteInfo;
			placeDistance = previousInfo.placeDistance;
		} while (!locationFlow.compareAndSet(
				previous,
				LocationUiState.copy(
					current,
					false,
					SatelliteInfo.copy(
						info,
						previousInfo.placeName,
						placeDistance,
						previousInfo.placeAddress),
					0)));

		MutableStateStream gnssFlow;
		Object previousGnss;
		GnssUiState current_1;
		SkyChartData sky;
		long sunRise;
		long sunTransit;
		long sunSet;
		long moonRise;
		long moonTransit;
		long moonSet;
		// The six event times come from the new info, while the latitude and longitude are kept
		// from the chart that updateSunMoonPaths has just written.
		do {
			gnssFlow = model.gnssUiState;
			previousGnss = gnssFlow.getValue();
			current_1 = (GnssUiState) previousGnss;
			sky = current_1.skyChartData;
			sunRise = info.sunRise;
			sunTransit = info.sunTransit;
			sunSet = info.sunSet;
			moonRise = info.moonRise;
			moonTransit = info.moonTransit;
			moonSet = info.moonSet;
		} while (!gnssFlow.compareAndSet(
				previousGnss,
				GnssUiState.copy(
					current_1,
					false,
					null,
					SkyChartData.copy(
						sky,
						sky.latitude,
						sky.longitude,
						sunRise,
						sunTransit,
						sunSet,
						moonRise,
						moonTransit,
						moonSet,
						57468),
					3)));

		MutableStateStream mainFlow;
		Object previousMain;
		SatelliteUiState current_2;
		// The fix accuracy is copied into the main state's orientation holder. The compass and
		// sensor loops below do the same for their own holders.
		do {
			mainFlow = model.mainState;
			previousMain = mainFlow.getValue();
			current_2 = (SatelliteUiState) previousMain;
		} while (!mainFlow.compareAndSet(
				previousMain,
				SatelliteUiState.copy(
					current_2,
					null,
					0.0F,
					0.0F,
					0.0F,
					0.0F,
					0.0F,
					null,
					null,
					null,
					0.0,
					OrientationInfo.copy(
						current_2.orientationInfo,
						0.0F,
						0.0F,
						info.accuracy,
						null,
						11),
					null,
					null,
					null,
					15359)));

		// This is the same accuracy update as above, applied to the compass state's own
		// orientation holder.
		MutableStateStream compassFlow;
		Object previousCompass;
		CompassState current_3;
		do {
			compassFlow = model.compassState;
			previousCompass = compassFlow.getValue();
			current_3 = (CompassState) previousCompass;
		} while (!compassFlow.compareAndSet(
				previousCompass,
				CompassState.copy(
					current_3,
					0.0F,
					null,
					null,
					0.0,
					OrientationInfo.copy(
						current_3.orientationInfo,
						0.0F,
						0.0F,
						info.accuracy,
						null,
						11),
					null,
					null,
					111)));

		// This is the last of the four stream writes for a location fix, applying the accuracy to
		// the sensor state's orientation holder.
		MutableStateStream sensorFlow;
		Object previousSensor;
		SensorState current_4;
		do {
			sensorFlow = model.sensorState;
			previousSensor = sensorFlow.getValue();
			current_4 = (SensorState) previousSensor;
		} while (!sensorFlow.compareAndSet(
				previousSensor,
				SensorState.copy(
					current_4,
					0.0F,
					null,
					null,
					0.0,
					OrientationInfo.copy(
						current_4.orientationInfo,
						0.0F,
						0.0F,
						info.accuracy,
						null,
						11),
					null,
					null,
					111)));
	}
}
