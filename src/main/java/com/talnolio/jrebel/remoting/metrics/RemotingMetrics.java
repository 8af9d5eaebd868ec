/*
 * Collects metrics from the remote servers listed in projects and forwards them, along with
 * locally stored sync counts, through the reporting metrics builder. init builds the single
 * instance, whose constructor starts a one-thread scheduler, registers an hourly check that allows
 * at most one STATS round per day, and submits an IDENTIFY round at once. Each round first drops
 * servers whose protocol, host and port repeat. The worker thread then tries the remaining servers
 * in order until one query-and-send succeeds. A query is a POST that must come back with the
 * response header set to OK and a gzip-compressed JSON object. The object is then enriched and
 * sent as a cloud remote stats message.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.EnvironmentOptions;
import com.talnolio.jrebel.remoting.EnvironmentOptions.Property;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.net.HttpClientHelper;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.MessagingCallback;
import org.zeroturnaround.javarebel.reporting.MessagingErrorCallback;
import org.zeroturnaround.javarebel.reporting.MetricsBuilder;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Queries remote servers and forwards their metrics.
 */
public class RemotingMetrics {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingMetrics.class);
	/**
	 * Epoch milliseconds before which no STATS round may start. It is static and shared by every
	 * instance, and its start value of zero lets the first check pass.
	 */
	private static volatile long nextStatsMsgAllowedAt = 0L;
	
	/**
	 * This executor has one worker thread, so the startup round, the hourly checks and any rounds
	 * they submit run one after another and never overlap.
	 */
	private final ScheduledExecutorService executorService;
	private final RemotingProjectListCallback projectListCallback;
	
	private static RemotingMetrics instance;
	
	/**
	 * The executor must exist before the periodic task is scheduled and the first round is
	 * submitted, because both use it.
	 */
	private RemotingMetrics(List<Project> projects, RemotingProjectListCallback projectListCallback) {
		this.projectListCallback = projectListCallback;
		
		executorService = Executors.newSingleThreadScheduledExecutor();
		scheduleDailyStatsMessageTask();
		queryRemoteServersAndForwardMetrics(projects, MetricsType.IDENTIFY);
	}

	/**
	 * Only the first call creates the instance; any later call throws IllegalStateException, even
	 * when it passes different projects.
	 */
	public static synchronized RemotingMetrics init(final List<Project> projects, final RemotingProjectListCallback projectListCallback) {
		if(instance == null) {
			instance = new RemotingMetrics(projects, projectListCallback);
		} else {
			throw new IllegalStateException("RemotingMetrics has already been initialized.");
		}
		return instance;
	}
	
	/**
	 * Returns null until init has run.
	 */
	public static RemotingMetrics getInstanceOrNull() {
		return instance;
	}
	
	/**
	 * Deduplication runs on the calling thread; the query and send then run on the worker, and
	 * this method returns without waiting. The loop stops at the first server that succeeds. For
	 * example, with three servers where the first fails and the second succeeds, the third is
	 * never queried.
	 */
	public void queryRemoteServersAndForwardMetrics(List<Project> projects, final MetricsType msgType) {
		final List<RemotingMetricsQueryData> remotingMetricsQueryData = excludeDuplicateServers(projects);
		Runnable exec = new Runnable() {
			public void run() {
				for (RemotingMetricsQueryData queryData : remotingMetricsQueryData) {
					if(queryRemoteServerAndForwardMetrics(
							queryData.url,
					    queryData.username,
					    queryData.password,
					    queryData.environmentOptions, 
					    queryData.licenseProps, 
					    msgType)) {
						break;
					}
				}
			}
		};
		executorService.submit(exec);
	}

	/**
	 * A null project list gives an empty result. Servers with no URL, or with a URL that cannot be
	 * converted, are skipped. When two servers share a key, the first one wins and keeps its own
	 * project's options and credentials.
	 */
	private List<RemotingMetricsQueryData> excludeDuplicateServers(List<Project> projects) {
		List<RemotingMetricsQueryData> queryData = new ArrayList<RemotingMetricsQueryData>();
		if (projects != null) {
		  Set<String> seenUrls = new HashSet<String>();
		  for (Project project : projects) {
		    for (final RemoteServerConfiguration remoteServer : project.getRemoteServersForSync()) {
		    	URL url;
		    	if(remoteServer.getUrl() == null) {
		    		continue;
		    	}
		    	try {
		    		url = remoteServer.getUrl().toURL();
		    	} catch (MalformedURLException e) {
		    		continue;
		    	}
		    	if (!isDuplicateServerUrl(url, seenUrls)) {
		    		queryData.add(new RemotingMetricsQueryData(remoteServer, url, project));
		    	}
		    }
		  }
		}
		return queryData;
	}

	private boolean isDuplicateServerUrl(URL url, Set<String> seenUrls) {
		if(url == null) {
			return true;
		}
		String urlKey = url.getProtocol() + url.getHost() + url.getPort();
		return !seenUrls.add(urlKey);
	}

	/**
	 * Queries the remote server for its metrics and forwards them.
	 * Returns true if both steps succeeded.
	 */
	private boolean queryRemoteServerAndForwardMetrics(URL syncUrl, String httpBasicAuthUsername, String httpBasicAuthPassword, EnvironmentOptions environmentOptions, Map<String,String> additionalLicenseProps, MetricsType msgType) {
		// Every failure, including unexpected throwables, is logged at trace level and turned into
		// false, so the caller's loop moves on to the next server.
		JSONObject remoteServerMetrics;
		try {
			remoteServerMetrics = queryRemoteServer(syncUrl, httpBasicAuthUsername, httpBasicAuthPassword, environmentOptions); // Step 1: Query Remote Server first
			sendMetrics(remoteServerMetrics, environmentOptions, additionalLicenseProps, msgType); // Step 2: Send metrics
			return true;
		} catch (final RemotingMetricsQueryException e) {
			log.trace("Error - quering remote server metrics failed: " + e.toString());
		} catch (final RemotingMetricsSendException e) {
			log.trace("Error - forwarding remote server metrics failed: " + e.getMessage());
		} catch (final Throwable t) {
			log.trace("Got unexpected error");
			log.trace(getStackTraceAsString(t));
		} 
		return false;
	}
	
	private JSONObject queryRemoteServer(URL syncUrl, String httpBasicAuthUsername, String httpBasicAuthPassword, EnvironmentOptions environmentOptions) throws RemotingMetricsQueryException {
		Map<String, String> additionalHeaders = new HashMap<String, String>();
		// This header is sent with the POST together with any headers the helper adds.
		additionalHeaders.put("x-rebel-stats", "true");
		HttpClientHelper httpClientHelper = new HttpClientHelper(syncUrl, httpBasicAuthUsername, httpBasicAuthPassword, environmentOptions.getProxySettings(syncUrl));
		HttpEntity remoteEntity = null;
		JSONObject remoteServerMetrics = null;
		String responseString = null;
		
		try {
			HttpResponse httpResponse = httpClientHelper.makePostRequest(additionalHeaders);
			remoteEntity = httpResponse.getEntity();
			Header rebelResponse = httpResponse.getFirstHeader("x-rebel-response");

			// A response without this header counts as a failure, whatever its status code.
			if (rebelResponse == null) {
				throw new RemotingMetricsQueryException("x-rebel-response header not found in server response.");
			}
			
			final int status = httpResponse.getStatusLine().getStatusCode();
			// The query fails on any 4xx or 5xx status, or when the header value is not exactly
			// "OK". A 200 response whose header says something else still throws, and its decoded
			// body goes into the exception.
			if ((status >= 400 && status < 600) || !"OK".equals(rebelResponse.getValue())) {
			  String responseBody = null;
			  if (remoteEntity != null) {
			    responseBody = entityToDecodedString(remoteEntity);
			  }
        throw new RemotingMetricsQueryException(status, rebelResponse.getValue(), responseBody);
			} 

			responseString = entityToDecodedString(remoteEntity);
			// If the JSON is valid but is not an object, the cast throws ClassCastException. That
			// exception is not wrapped here; the caller's Throwable branch catches it.
			remoteServerMetrics = (JSONObject) JSONValue.parseWithException(responseString);
		} catch (RemotingException e) {
			throw new RemotingMetricsQueryException(e);
		} catch (IOException e) {
			throw new RemotingMetricsQueryException(e);
		} catch (ParseException e) {
			log.trace("Warn - cannot parse '" + responseString + "'");
			throw new RemotingMetricsQueryException(e);
		} finally {
			// The entity is consumed on every path, success or failure, so its content stream is
			// closed. Any IOException raised while consuming it is ignored.
			if(remoteEntity != null) {
				try {
					EntityUtils.consume(remoteEntity);
				} catch (IOException e) {}
			}
		}
		return remoteServerMetrics;
	} 
	
  /**
   * Reads the whole body, gunzips it through IoUtil and builds a String with the platform default
   * charset. A null entity gives null. An IOException becomes an unchecked RemotingException.
   */
  private String entityToDecodedString(HttpEntity httpEntity) {
    if (httpEntity != null) {
      try {
        byte[] remoteEntityBytes = EntityUtils.toByteArray(httpEntity);
        if (remoteEntityBytes == null) {
          return null;
        }
        log.trace("content length " + remoteEntityBytes.length);
        return new String(IoUtil.decodeGzip(remoteEntityBytes));
      } catch (final IOException e) {
        throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
      }
    } else {
      return null;
    }
  }
	
	/**
	 * Adds fields to the parsed JSON object in place and sends it. Any exception thrown here is
	 * wrapped as RemotingMetricsSendException. Failures that reach the global error callback are
	 * only logged.
	 */
	private void sendMetrics(JSONObject remoteServerMetrics, EnvironmentOptions environmentOptions, final Map<String,String> additionalLicenseProps, final MetricsType msgType) throws RemotingMetricsSendException {
		try {
			log.trace("Got properties from server: " + remoteServerMetrics.toString());
			final SyncCounter syncCounter = new SyncCounter(getPreferences(environmentOptions)); // Step 1: Get current sync count
			// The server's guid is copied before addIdeProperties runs, because license properties
			// may carry their own "guid" key. putAll would replace the server value under "guid",
			// but the copy stays.
			remoteServerMetrics.put("remote-installation-guid", remoteServerMetrics.get("guid"));
			addIdeProperties(remoteServerMetrics, environmentOptions, additionalLicenseProps, syncCounter.getProps());  // Step 2: Add new properties to remote server metrics
      log.trace("Sending remote server stats: " + remoteServerMetrics.toString());
			UserMetadata userMetadata = getUserMetadata(environmentOptions);
			JRebelMetadata jRebelMetadata = getJRebelMetadata();
			MetricsBuilder metricsBuilder = MetricsBuilder.getInstance(getPreferences(environmentOptions), userMetadata, jRebelMetadata);
			
			// Step 3: Configure error callback, then Step 4: Send message!
			metricsBuilder.addGlobalErrorCallback(new MessagingErrorCallback() {
				@Override
				public void callback(ReportMessage data, Exception e) {
					log.trace("Error - sending remote server metrics failed.");
					log.trace(getStackTraceAsString(e));
				}
			}).build().sendCloudRemoteStatsMessage(
				new CloudRemoteStatsMessage(remoteServerMetrics, MetricsType.IDENTIFY.equals(msgType), userMetadata, jRebelMetadata),
				syncCounter.getMessagingCallback(MetricsType.STATS.equals(msgType)) // Step 5: Configure message sent callback
			);
			log.trace("Successfully sent");
		} catch (final Exception e) {
			throw new RemotingMetricsSendException(e);
		}
	}
	
	/**
	 * Keys are written in a fixed order: IDE properties, then license properties, then sync
	 * counts, then the sync-automatically flag. A later put replaces an earlier one with the same
	 * key. Boolean.valueOf(null) is false, so a missing flag is sent as false.
	 */
	private void addIdeProperties(JSONObject remoteServerMetrics, EnvironmentOptions environmentOptions, Map<String,String> additionalLicenseProps, Map<String,Object> props) {
		for(Property property : Property.IDE_PROPERTIES) {
			remoteServerMetrics.put(property.metricsKey, environmentOptions.getProperty(property));
		}
		remoteServerMetrics.putAll(additionalLicenseProps);
		remoteServerMetrics.putAll(props);
		Property property = Property.PROPERTY_SYNC_AUTOMATICALLY;
		remoteServerMetrics.put(property.metricsKey, Boolean.valueOf(environmentOptions.getProperty(property)));
	}
	
	private UserMetadata getUserMetadata(EnvironmentOptions environmentOptions) {
		return new UserMetadata(environmentOptions.getProperty(Property.PROPERTY_REBEL_USER), 
															environmentOptions.getProperty(Property.PROPERTY_IDE), 
															environmentOptions.getProperty(Property.PROPERTY_IDE_PRODUCT), 
															environmentOptions.getProperty(Property.PROPERTY_IDE_VERSION), 
															environmentOptions.getProperty(Property.PROPERTY_IDE_PLUGIN_VERSION));
	}
	
	// The JRebel metadata for remoting metrics is empty.
	private JRebelMetadata getJRebelMetadata() {
		return new JRebelMetadata(null, null);
	}
	
	/**
	 * new File(null) throws NullPointerException, so a missing config directory property makes
	 * sendMetrics fail.
	 */
	private Preferences getPreferences(EnvironmentOptions environmentOptions) {
	  String rebelConfigDir = environmentOptions.getProperty(Property.PROPERTY_REBEL_CONFIG_DIR);
	  return PreferencesFactory.getInstance(new File(rebelConfigDir));
	}
	
	/**
	 * The first check runs 10 minutes after construction and then one runs every 60 minutes. The
	 * time gate lets through one round in each 24-hour window. For example, if the check at minute
	 * 10 passes, nextStatsMsgAllowedAt becomes minute 1450, and hourly checks are rejected until
	 * then.
	 */
	private void scheduleDailyStatsMessageTask() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					// Without a callback there is no way to get projects, so no STATS round ever
					// runs.
					if (projectListCallback == null) return;
					// The day's slot is used up before the projects are fetched, so a round that
					// later fails still blocks the next one for 24 hours.
					if (!isTimeForNextStatsMessage()) return;
					
					List<Project> projects = projectListCallback.getAllRemotingProjects();
					// This only submits a new task; it runs on the same thread after the current
					// check returns.
					queryRemoteServersAndForwardMetrics(projects, MetricsType.STATS);
				} catch (Throwable t) {
					// Catching every throwable keeps scheduleAtFixedRate running. If the task
					// threw, the executor would suppress all later runs.
					t.printStackTrace();
				}
			}
			
			// Allows at most one stats message per day
			private boolean isTimeForNextStatsMessage() {
				long now = System.currentTimeMillis();
				if(now >= nextStatsMsgAllowedAt) {
					// 86400000 ms equals 24 hours.
					nextStatsMsgAllowedAt = now + 86400000L;
					return true;
				}
				return false;
			}
		};
		executorService.scheduleAtFixedRate(task, 10, 60, TimeUnit.MINUTES);
	}
	
	/**
	 * Two counts are stored as decimal strings in preferences: a per-period count and a running
	 * total.
	 */
	public static class SyncCounter {
		public static final String PREF_SYNC_COUNT_TOTAL = "ide.remote.sync-count-total";
		public static final String PREF_SYNC_COUNT = "ide.remote.sync-count";
		public static final String SYNC_COUNT_TOTAL = "remote.sync-count-total";
		public static final String SYNC_COUNT = "remote.sync-count";
		
		private final Preferences preferences;
		
		private SyncCounter(Preferences preferences) {
			this.preferences = preferences;
		}
		
		private Map<String, Object> getProps() {
			Map<String, Object> props = new HashMap<String, Object>();
			// Integer.valueOf throws NumberFormatException for a stored value that is not numeric
			// or is above Integer.MAX_VALUE. increaseSyncCount writes values as longs. sendMetrics
			// wraps such an exception.
			props.put(SYNC_COUNT, Integer.valueOf(preferences.get(PREF_SYNC_COUNT, "0")));
			props.put(SYNC_COUNT_TOTAL, Integer.valueOf(preferences.get(PREF_SYNC_COUNT_TOTAL, "0")));
			return props;
		}
		
		/**
		 * Runs when the message is sent. For STATS it resets only the per-period count and leaves
		 * the total as it is.
		 */
		private MessagingCallback getMessagingCallback(final boolean isStatsEvent) {
			return new MessagingCallback() {
				@Override
				public void callback(ReportMessage data) {
					if(isStatsEvent) {
						preferences.put(PREF_SYNC_COUNT, "0");
					}
				}
			};
		}
		
		/**
		 * Reads both counts from the preferences in the user home directory, adds one to each, and
		 * writes them back.
		 */
		public static void increaseSyncCount() {
			Preferences preferences = PreferencesFactory.getInstance(JRebelCommon.getUserHomeDir());
			Long syncCount = Long.valueOf(preferences.get(PREF_SYNC_COUNT, "0"));
			Long syncCountTotal = Long.valueOf(preferences.get(PREF_SYNC_COUNT_TOTAL, "0"));
			preferences.put(PREF_SYNC_COUNT, String.valueOf(syncCount + 1));
			preferences.put(PREF_SYNC_COUNT_TOTAL, String.valueOf(syncCountTotal + 1));
		}
	}
	
	/**
	 * Holds one server's URL, credentials, options and license properties. They are captured on
	 * the calling thread so the worker needs nothing from the project list.
	 */
	private static class RemotingMetricsQueryData {
		URL url;
		String username;
		String password;
		EnvironmentOptions environmentOptions;
		Map<String,String> licenseProps;

		public RemotingMetricsQueryData(RemoteServerConfiguration remoteServer, URL url, Project project) {
			this.url = url;
			this.username = remoteServer.getHttpBasicAuthenticationUser();
			this.password = remoteServer.getHttpBasicAuthenticationPassword();
			environmentOptions = project.getEnvironmentOptions();
			licenseProps = extractLicenseInfo(project);
		}

		/**
		 * License values come from the environment options, and null values are skipped.
		 * "license-remoting" is set to "true" in every case.
		 */
		private Map<String,String> extractLicenseInfo(Project project) {
			Map<String,String> licenseInfo = new HashMap<String,String>();
			EnvironmentOptions environmentOptions = project.getEnvironmentOptions();			
			for(Property licenseProperty : Property.LICENSE_PROPERTIES) {
				String value = environmentOptions.getProperty(licenseProperty);
				if(value != null) {
					licenseInfo.put(licenseProperty.metricsKey, value);
				}
			}
			// The project's additional headers are used only when no license option was found.
			// Header entries that are absent are stored as null values.
			if(licenseInfo.isEmpty()) { 
				Map<String, String> options = project.getAdditionalHeaders();
				if(options != null) {
					licenseInfo.put("guid", options.get("x-rebel-inst-id"));
					licenseInfo.put("license-source", options.get("x-rebel-rl-source"));
					licenseInfo.put("license-type", options.get("x-rebel-rl-type"));				
				}
			}
			licenseInfo.put("license-remoting", "true");
			return licenseInfo;
		}
	}

	/**
	 * shutdown stops the periodic check and refuses new rounds. The wait is limited to 3 seconds,
	 * so a round still running may go on after stop returns.
	 */
	public void stop() {
		executorService.shutdown();
		try {
			executorService.awaitTermination(3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {}
	}
	
  private static String getStackTraceAsString(Throwable t) {
  	// Returns a fixed message for null so the trace call still receives a string.
  	if(t == null) {
  		return "Cannot get stacktrace from null";
  	}
  	StringWriter writer = new StringWriter();
  	PrintWriter printWriter = new PrintWriter(writer);
  	t.printStackTrace(printWriter);
  	printWriter.flush();
  	return writer.toString();
  }
	
}
