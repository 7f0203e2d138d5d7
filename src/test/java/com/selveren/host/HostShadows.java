/*
 * Robolectric shadows that make the app's tabs, XML parsing and services behave as on a device.
 * The tab shadows are empty, so the framework's real code runs. JdkXml does the parsing with the
 * JDK's SAX parser. ServiceHost takes over context calls for services that the manifest declares.
 * It keeps one instance per component in static maps and delivers creation, start, binding and
 * destruction as posts to the main looper. Host.start calls reset before each run, and
 * ServiceHost.service lets tests reach a running instance.
 */
package com.selveren.host;

import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.widget.TabHost;

import java.io.IOException;
import java.io.StringReader;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part that Robolectric lacks: real tabs, and services started and bound as Android does.
 */
public class HostShadows {

	/** Empty shadows: the real TabActivity, TabHost and TabSpec code runs instead of Robolectric's fakes. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** android.util.Xml parses with native expat, which Robolectric lacks: the JDK's SAX parser does it. */
	@Implements(Xml.class)
	public static class JdkXml {
		@Implementation
		public static void parse(String xml, ContentHandler handler) throws SAXException {
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// Namespace awareness makes the handler's startElement receive namespace URIs and
				// local names.
				factory.setNamespaceAware(true);
				XMLReader reader = factory.newSAXParser().getXMLReader();
				reader.setContentHandler(handler);
				reader.parse(new InputSource(new StringReader(xml)));
			} catch (IOException | ParserConfigurationException e) {
				// IO and configuration errors are wrapped so callers see only the SAXException
				// that parse declares.
				throw new SAXException(e);
			}
		}
	}

	/** Resolves a service intent through the manifest, creates the service once, starts, binds and stops it. */
	@Implements(className = "android.app.ContextImpl")
	public static class ServiceHost extends ShadowContextImpl {
		/**
		 * Static, so every ContextImpl of the app shares one running instance per component.
		 */
		static final Map<ComponentName, Service> services = new HashMap<>();
		/**
		 * Records which component each live connection is bound to, so unbindService can tell its
		 * own bindings from others.
		 */
		static final Map<ServiceConnection, ComponentName> bindings = new HashMap<>();

		@RealObject
		Context context;

		/** Each run's application starts with no services (Robolectric calls no resetter of a custom shadow). */
		public static void reset() {
			services.clear();
			bindings.clear();
		}

		private ComponentName resolve(Intent intent) {
			// A null ResolveInfo means the manifest declares no matching service, and callers then
			// fall back to Robolectric's default handling.
			ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
			return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		}

		@SuppressWarnings("unchecked")
		private Service running(ComponentName name, Intent intent) {
			// The service is created on first use only. Later starts and binds reuse it, so
			// onCreate runs once per component until stopService removes it.
			Service service = services.get(name);
			if (service == null) {
				try {
					Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
					service = Robolectric.buildService(type, intent).create().get();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(name, service);
			}
			return service;
		}

		/** Android creates, starts, binds and stops services on the main thread, after the call returns. */
		private static void later(Runnable work) {
			new Handler(Looper.getMainLooper()).post(work);
		}

		@Implementation
		protected ComponentName startService(Intent intent) {
			ComponentName name = resolve(intent);
			if (name == null) return super.startService(intent);
			// Returns the name at once, while onStartCommand runs on a later looper turn with
			// flags 0 and start id always 1.
			later(() -> running(name, intent).onStartCommand(intent, 0, 1));
			return name;
		}

		@Implementation
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			ComponentName name = resolve(intent);
			if (name == null) return super.bindService(intent, connection, flags);
			bindings.put(connection, name);
			// The binder from onBind reaches the connection only when the looper next runs, never
			// inside this call.
			later(() -> connection.onServiceConnected(name, running(name, intent).onBind(intent)));
			return true;
		}

		@Implementation
		protected void unbindService(ServiceConnection connection) {
			// Connections not recorded here go to the default implementation. Unbinding never
			// destroys the service; only stopService does.
			if (bindings.remove(connection) == null) super.unbindService(connection);
		}

		@Implementation
		protected boolean stopService(Intent intent) {
			ComponentName name = resolve(intent);
			// Stopping a component that is not running returns false and posts nothing.
			Service service = name == null ? null : services.remove(name);
			// The entry is removed now but onDestroy runs later, so a start that comes in between
			// creates a fresh instance.
			if (service != null) later(service::onDestroy);
			return service != null;
		}

		/** The running service of that class, or null. */
		public static <T extends Service> T service(Class<T> type) {
			// Matches with isInstance, so a service of a subclass also answers for its parent
			// class. With several matches, the first in HashMap order wins.
			for (Service s : services.values()) if (type.isInstance(s)) return type.cast(s);
			return null;
		}
	}
}
