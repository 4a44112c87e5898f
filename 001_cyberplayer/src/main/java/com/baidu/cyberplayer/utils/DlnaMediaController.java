/*
 * Drives UPnP AV devices that the base controller has discovered: it filters them into media
 * servers and renderers, browses a server's ContentDirectory into ContainerNode/ItemNode trees,
 * and sends AVTransport, RenderingControl and ConnectionManager actions to a renderer. Every
 * action method follows the same path: look up the service by its URN, look up the action, set its
 * arguments, invoke it, and on failure return false or throw. The controller keeps the state of
 * the last getPosition and getProtocolInfo calls. setAVTransportUri reads the sink protocol stored
 * by getProtocolInfo, and the track getters return what the last getPosition call stored.
 */
package com.baidu.cyberplayer.utils;

import com.baidu.cyberplayer.dlna.AVMetaData;
import com.baidu.cyberplayer.dlna.DLNAErrorListener;
import com.baidu.cyberplayer.dlna.DLNAException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DlnaMediaController extends BaseDlnaController {
	/**
	 * Receives the error code and description of failed actions; while it is null, failures only
	 * show up as false or as an exception.
	 */
	private DLNAErrorListener errorListener = null;

	// protocol supported by the device
	private String sinkProtocol;
	// media uri played by the device
	private String trackUri;
	// current position
	private String relTime;
	// total duration of the media
	private String trackDuration;
	// title taken from the track metadata
	private String trackMetaData;
	/**
	 * Copies into a new list every known device whose isType matches, so the caller can change the
	 * result without touching the base controller's device list.
	 */
	private DlnaDeviceList findDevicesByType(String type) {
		DlnaDeviceList result = new DlnaDeviceList();

		DlnaDeviceList devices = getDevices();

		int size = devices.size();
		for (int i = 0; i < size; i++) {
			DlnaDevice device = devices.get(i);

			if (device.isType(type)) {
				result.add(device);
			}
		}

		return result;
	}

	public DlnaDeviceList getMediaServers() {
		return findDevicesByType("urn:schemas-upnp-org:device:MediaServer:1");
	}

	public DlnaDeviceList getMediaRenderers() {
		return findDevicesByType("urn:schemas-upnp-org:device:MediaRenderer:1");
	}

	// forget the known devices of a type (each is reported removed), then search for that type again
	private void resetDevices(DlnaDeviceList devices) {
		// The size is read again on each pass because removeDevice may shrink the base list; the
		// list walked here is the filtered copy, though, so each device in it is visited once.
		for (int i = 0; i < devices.size(); i++) {
			removeDevice(devices.get(i));
		}
	}

	public void resetRenderers() {
		resetDevices(getMediaRenderers());
	}

	public void resetServers() {
		resetDevices(getMediaServers());
	}

	public void searchRenderers() {
		search("urn:schemas-upnp-org:device:MediaRenderer:1");
	}

	public void searchServers() {
		search("urn:schemas-upnp-org:device:MediaServer:1");
	}

	/**
	 * Returns null both when the UDN is unknown and when the device with that UDN is not a media
	 * server, so callers cannot tell the two cases apart.
	 */
	public DlnaDevice getMediaServer(String udn) {
		DlnaDevice device = getDevice(udn);
		if (null != device && device.isType("urn:schemas-upnp-org:device:MediaServer:1")) {
			return device;
		}

		return null;
	}

	public DlnaDevice getMediaRenderer(String udn) {
		DlnaDevice device = getDevice(udn);
		if (null != device && device.isType("urn:schemas-upnp-org:device:MediaRenderer:1")) {
			return device;
		}

		return null;
	}

	/**
	 * Runs a ContentDirectory Browse action and returns the DIDL result parsed into an XmlNode, or
	 * null when the device, service or action is missing, when an invoke fails, or when the result
	 * cannot be read or parsed.
	 */
	public XmlNode browse(DlnaDevice device, String objectId, String browseFlag, String filter, int startingIndex, int requestCount,
			String sortCriteria) {
		System.out.println("browse " + objectId + ", " + browseFlag + ", " + startingIndex + ", " + requestCount);

		if (device == null) {
			return null;
		}

		// A null result from any lookup means the device does not offer content browsing, so the
		// method stops with null instead of throwing.
		Service service = device.getService("urn:schemas-upnp-org:service:ContentDirectory:1");
		if (service == null) {
			return null;
		}

		Action action = service.getAction("Browse");
		if (action == null) {
			return null;
		}

		BrowseRequest request = new BrowseRequest(action);

		request.setObjectId(objectId);
		request.setBrowseFlag(browseFlag);
		request.setStartingIndex(startingIndex);
		request.setRequestedCount(requestCount);
		request.setFilter(filter);
		request.setSortCriteria(sortCriteria);

		if (!request.execute()) {
			return null;
		}

		// A requested count of 0 asks for everything. When the server then reports TotalMatches 0,
		// the request is sent again with an explicit count. For example, if NumberReturned is 12
		// the second request asks for 12. If NumberReturned is also 0, it asks for 9999.
		if (requestCount == 0) {
			int totalMatches = request.getTotalMatches();
			int numberReturned = request.getNumberReturned();

			// When TotalMatches is above zero the first answer is kept as it is, even if it holds
			// fewer entries than TotalMatches.
			if (totalMatches == 0) {
				if (0 < numberReturned) {
					request.setRequestedCount(numberReturned);
					if (!request.execute()) {
						return null;
					}
				} else {
					request.setRequestedCount(9999);
					if (!request.execute()) {
						return null;
					}
				}
			}
		}
		// Result holds the DIDL-Lite document as an escaped string; it is unescaped before it is
		// parsed as XML.
		Argument result = request.getArgument("Result");
		if (result == null) {
			return null;
		}

		String resultString = XmlUtil.unescapeXml(result.getValue());
		if (resultString == null) {
			return null;
		}

		XmlNode resultElement = null;
		XmlParser parser = ParserFactory.createParser();
		try {
			// A parse failure is logged and the method returns null, the same value that every
			// other failure returns.
			resultElement = parser.parse(resultString);
		} catch (XmlParseException e) {
			ErrorLogger.log(e);
		}

		return resultElement;
	}

	/**
	 * Walks containers depth-first and returns the id of the first container whose title equals
	 * title. Items are ignored. With depth starting at 0, the post-increment lets calls at depth
	 * 0, 1 and 2 browse, and the call at 3 returns null, so containers up to three levels below
	 * startId are searched.
	 */
	public String findObjectIdRecursive(DlnaDevice device, String startId, String title, int depth) {
		// 限制递归深度
		if (depth++ >= 3) {
			return null;
		}

		XmlNode resultElement = browseChildren(device, startId, "*", 0, 0, "");
		if (resultElement == null) {
			return null;
		}

		// NodeList wraps the children of the parsed DIDL root, so each entry is one container or
		// item element.
		NodeList nodelist = new NodeList(resultElement);

		int size = nodelist.getLength();
		for (int i = 0; i < size; i++) {
			XmlNode element = nodelist.item(i);

			ContentNode object = null;

			if (ContainerNode.isContainer(element)) {
				object = new ContainerNode();

				object.parse(element);
				object.setParentId(startId);

				// The title is checked before the recursion, so a match at a shallow level wins
				// over any match deeper in the tree.
				if (object.getTitle().equals(title)) {
					return object.getId();
				}

				// depth has already been raised by the check at the top, so the child call starts
				// one level deeper.
				String id = findObjectIdRecursive(device, object.getId(), title, depth);
				if (id != null) {
					return id;
				}
			}
		}

		return null;
	}

	/**
	 * Searches only the direct children of startId, with the same title match as
	 * findObjectIdRecursive but without descending.
	 */
	public String findObjectId(DlnaDevice device, String startId, String title) {
		XmlNode resultElement = browseChildren(device, startId, "*", 0, 0, "");
		if (resultElement == null) {
			return null;
		}

		NodeList nodelist = new NodeList(resultElement);

		int size = nodelist.getLength();
		for (int i = 0; i < size; i++) {
			XmlNode element = nodelist.item(i);

			ContentNode object = null;

			if (ContainerNode.isContainer(element)) {
				object = new ContainerNode();

				object.parse(element);
				object.setParentId(startId);

				if (object.getTitle().equals(title)) {
					return object.getId();
				}
			}
		}

		return null;
	}

	/**
	 * BrowseMetadata describes the object itself; browseChildren below lists its direct children.
	 * Both go through browse with the same arguments otherwise.
	 */
	public XmlNode getMetadata(DlnaDevice device, String objectId, String filter, int startingIndex,
			int requestCount, String sortCriteria) {
		return browse(device, objectId, "BrowseMetadata", filter, startingIndex, requestCount, sortCriteria);
	}

	public XmlNode browseChildren(DlnaDevice device, String objectId, String filter, int startingIndex, int requestCount,
			String sortCriteria) {
		return browse(device, objectId, "BrowseDirectChildren", filter, startingIndex, requestCount, sortCriteria);
	}

	/**
	 * Builds a DidlRootContainer for objectId. When needProp is set, its own properties are parsed
	 * from BrowseMetadata first. Its children are then filled by fillContainerDepth with a fresh
	 * depth of 0, and they are walked recursively only when fill is true.
	 */
	public ContainerNode getContainer(DlnaDevice device, String objectId, boolean fill, boolean needProp) {
		ContainerNode container = new DidlRootContainer();

		// 需要节点的详细属性
		if (needProp) {
			//首先获取节点详细属性
			XmlNode resultElement = getMetadata(device, objectId, "*", 0, 0, "");

			if (resultElement != null) {
				container.parse(resultElement);
			}
		}
		//从该节点开始递归遍历其树形结构获取子节点
		fillContainerDepth(container, device, objectId, fill, 0);

		return container;
	}

	//。按指定规范获取子节点树形结构。
	public ContainerNode loadContainer(DlnaDevice device, String objectId, String filter, int startingIndex, int requestCount,
			String sortCriteria, boolean fill, boolean needProp) {
		ContainerNode container = new DidlRootContainer();

		if (needProp) {
			//首先获取节点详细属性
			XmlNode resultElement = getMetadata(device, objectId, filter, startingIndex, requestCount, sortCriteria);

			if (resultElement != null) {
				container.parse(resultElement);
			}
		}
		//。借实现fillContainer
		fillContainer(container, device, objectId, filter, startingIndex, requestCount, sortCriteria, fill);

		return container;
	}

	//。填充子节点树
	public int fillContainer(ContainerNode dc, DlnaDevice device, String objectId, String filter, int startingIndex, int requestCount,
			String sortCriteria, boolean fill) {
		// A null id returns 0 and leaves dc unchanged; the return value counts only the direct
		// children added to dc.
		if (objectId == null)
			return 0;

		// Unlike fillContainerDepth, this first level honours the caller's filter, paging and sort
		// arguments.
		XmlNode resultElement = browseChildren(device, objectId, filter, startingIndex, requestCount, sortCriteria);
		if (resultElement == null)
			return 0;

		NodeList nodelist = new NodeList(resultElement);

		int childCount = 0;

		int size = nodelist.getLength();
		for (int i = 0; i < size; i++) {
			XmlNode element = nodelist.item(i);

			ContentNode object = null;

			// Elements that are neither a container nor an item are skipped and not counted.
			if (ContainerNode.isContainer(element)) {
				object = new ContainerNode();
			} else if (ItemNode.isItem(element)) {
				object = new ItemNode();
			}

			if (object != null) {
				object.parse(element);

				// The child is attached to dc first and then told its parent id, so every node in
				// the tree carries the id it was browsed from.
				dc.addChild(object);

				object.setParentId(objectId);

				childCount++;

				if (fill && object.isContainer()) {
					ContainerNode childContainer = (ContainerNode) object;

					// 有子节点时才继续获取
					if (0 < childContainer.getChildCount()) {
						// Each child container starts its own fillContainerDepth walk at depth 0,
						// so the level limit counts from that child and not from objectId.
						fillContainerDepth(childContainer, device, childContainer.getId(), true, 0);
					}
				}
			}
		}

		return childCount;
	}

	/**
	 * Same as getContainer with fill forced on, so the whole subtree is loaded within the depth
	 * limit.
	 */
	public ContainerNode getContainerTree(DlnaDevice device, String objectId, boolean needProp) {
		return getContainer(device, objectId, true, needProp);
	}

	/**
	 * 递归获取当前节点的所有子节点，即递归获取树形结构
	 */
	private int fillContainerDepth(ContainerNode dc, DlnaDevice device, String objectId, boolean fill, int depth) {
		// 限制递归深度
		if (objectId == null || ++depth == 5) {
			// Pre-increment limits the walk. A call with 0 browses at level 1, each recursion
			// passes its raised value on, and the call that raises depth to 5 returns 0, so at
			// most four levels are browsed.
			return 0;
		}

		// Always browses with filter "*", start 0 and count 0, so browse's retry for TotalMatches
		// 0 applies at every level.
		XmlNode resultElement = browseChildren(device, objectId, "*", 0, 0, "");
		if (resultElement == null) {
			return 0;
		}

		NodeList nodelist = new NodeList(resultElement);

		int childCount = 0;

		int size = nodelist.getLength();
		for (int i = 0; i < size; i++) {
			XmlNode element = nodelist.item(i);

			ContentNode object = null;

			if (ContainerNode.isContainer(element)) {
				object = new ContainerNode();
			} else if (ItemNode.isItem(element)) {
				object = new ItemNode();
			}

			if (object != null) {
				object.parse(element);

				dc.addChild(object);
				//记录该对象的父对象id
				object.setParentId(objectId);

				childCount++;

				if (fill && object.isContainer()) {
					ContainerNode childContainer = (ContainerNode) object;

					// 有子节点数据或为XBMC设备时，递归获取其子节点
					if (0 < childContainer.getChildCount() || device.getManufacturer().contains("XBMC")) {
						// Containers with no reported children are still descended when the
						// manufacturer name contains "XBMC", so for those devices the child count
						// reported by the server is not used as a cut-off.
						fillContainerDepth(childContainer, device, childContainer.getId(), true, depth);
					}
				}
			}
		}

		return childCount;
	}

	/**
	 * Replaces any earlier listener; passing null turns off the callbacks.
	 */
	public void setErrorListener(DLNAErrorListener listener) {
		this.errorListener = listener;
	}
	/**
	 * 设置视频地址
	 */
	public boolean setAVTransportUri(DlnaDevice device, String uri) {
		
		// Null or empty arguments and a missing AVTransport service or action all give false
		// without contacting the device and without calling the listener.
		if (device == null) {
			return false;
		}

		if (null == uri || uri.length() <= 0) {
			return false;
		}

		Service service = device.getService("urn:schemas-upnp-org:service:AVTransport:1");
		if (service == null) {
			return false;
		}

		Action action = service.getAction("SetAVTransportURI");
		if (action == null) {
			return false;
		}

		// InstanceID "0" is the single transport instance addressed by every AVTransport and
		// RenderingControl call in this class.
		action.setArgument("InstanceID", "0");
		action.setArgument("CurrentURI", uri);
		action.setArgument("CurrentURIMetaData", "");

		boolean ret;
		// Devices whose manufacturer does not contain "Sony" get the URI with empty metadata. For
		// Sony devices, a DIDL item describing the media's MIME type is built first.
		if (false == device.getManufacturer().contains("Sony")) {
			ret = action.invoke();
		} else {
			ItemNode item = new ItemNode();
			String protocol = null;

			URL url;
			HttpURLConnection connection = null;

			try {
				// Sends a HEAD request with 2-second connect and read timeouts to learn the
				// Content-Type without downloading the media; any failure leaves protocol null.
				url = new URL(uri);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(2000);
				connection.setRequestMethod("HEAD");
				connection.connect();
				protocol = connection.getContentType();
				if (null != protocol) {
					// Double quotes are removed from the Content-Type before it is placed inside
					// the protocolInfo string.
					protocol = protocol.replaceAll("\"", "");
				}
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				if (null != connection) {
					connection.disconnect();
				}
			}

			// Without a known content type, the URI is sent with empty metadata, just as for other
			// manufacturers.
			if (null == protocol || 0 == protocol.length()) {
				ret = action.invoke();
			} else {
				// sinkProtocol is set only by getProtocolInfo. While it is null the metadata is
				// always attached. Once it is known, metadata is attached only if the sink list
				// contains this content type.
				if (null != sinkProtocol && false == sinkProtocol.contains(protocol)) {
					ret = action.invoke();
				} else {
					// Only the copy embedded in the XML metadata is escaped; CurrentURI keeps the
					// raw URI. For example, "a?x=1&y=2" becomes "a?x=1&amp;y=2".
					String outURI = uri.replaceAll("&", "&amp;");
					// For example, Content-Type video/mp4 gives "http-get:*:video/mp4:*" and the
					// class object.item.videoItem.movie. Image is tested before audio, and
					// anything else counts as video.
					String forProtocol = "http-get:*:" + protocol + ":*";

					if (protocol.contains("image")) {
						item.setUpnpClass("object.item.imageItem.photo");
					} else if (protocol.contains("audio")) {
						item.setUpnpClass("object.item.audioItem.musicTrack");
					} else {
						item.setUpnpClass("object.item.videoItem.movie");
					}

					item.setResource(outURI, forProtocol);

					DidlWriter out = new DidlWriter();

					out.write(item);

					// Replaces the empty CurrentURIMetaData set earlier with the serialized DIDL
					// item, so the same action object is invoked only once.
					action.setArgument("CurrentURIMetaData", out.toString());
					ret = action.invoke();
				}
			}
		}

		// The error is printed and forwarded only when a listener is set; without one the caller
		// sees just false. The listener pattern is the same in the other setters below.
		if (null != errorListener && false == ret) {
			UpnpError err = action.getError();
			System.err.println("DLNA MediaController:: " + action.getName() + "" + err.getErrorCode() + " " + err.getErrorDescription());
			errorListener.OnError(err.getErrorCode(), err.getErrorDescription());
		}

		return ret;
	}

	/**
	 * 通过设置视频地址，标题以及弹幕数据设置播放资源
	 * @param avData 包含视频地址，标题以及弹幕数据的AVMetaData
	 */
	public boolean setMediaData(DlnaDevice device, AVMetaData avData) {
		// Like setAVTransportUri, but the metadata is always sent, built from AVMetaData with no
		// HEAD request and no sink protocol check.
		if (device == null) {
			return false;
		}

		if (null == avData) {
			return false;
		}

		// The video URL is required; the MIME type, title and script URL are optional and only
		// shape the metadata.
		String videoUrl = avData.getVideoURL();
		String mime = avData.getMimeType();
		String scriptURL = avData.getScriptURL();

		if (null == videoUrl || videoUrl.length() <= 0) {
			return false;
		}

		Service service = device.getService("urn:schemas-upnp-org:service:AVTransport:1");
		if (service == null) {
			return false;
		}

		Action action = service.getAction("SetAVTransportURI");
		if (action == null) {
			return false;
		}

		action.setArgument("InstanceID", "0");
		// CurrentURI gets the URL as given; only the copy placed in the metadata may be escaped
		// below.
		action.setArgument("CurrentURI", videoUrl);

		ItemNode item = new ItemNode();

		// For models whose name contains "DaPingMu", the URL and title go into the metadata
		// unescaped; all others get & as &amp;. The script URL is escaped for every model.
		videoUrl = device.getModelName().contains("DaPingMu") ? videoUrl : videoUrl.replaceAll("&", "&amp;");
		String forProtocol;

		if (null != mime && mime.length() > 0) {
			forProtocol = "http-get:*:" + mime + ":*";
			if (mime.contains("image")) {
				item.setUpnpClass("object.item.imageItem.photo");
			} else if (mime.contains("audio")) {
				item.setUpnpClass("object.item.audioItem.musicTrack");
			} else {
				item.setUpnpClass("object.item.videoItem.movie");
			}
		} else {
			forProtocol = "http-get:*:video/*:*";
			item.setUpnpClass("object.item.videoItem.movie");
		}

		item.setResource(videoUrl, forProtocol);

		if (null != avData.getTitle()) {
			String disp = device.getModelName().contains("DaPingMu") ? avData.getTitle() : avData.getTitle().replaceAll("&", "&amp;");
			item.setTitle(disp);
		}

		// The script status is written in every case, as "on" or "off", whether or not a script
		// URL is present.
		if(avData.getScriptOpened()) {
			item.setScriptStatus("on");
		} else {
			item.setScriptStatus("off");
		}

		// A script URL adds a second res element to the same item, so the renderer receives the
		// video and the script resource in one DIDL document.
		if (null != scriptURL && scriptURL.length() > 0) {
			scriptURL = scriptURL.replaceAll("&", "&amp;");
			ResourceNode res = new ResourceNode();
			res.setName("res");
			res.setUrl(scriptURL);
			String scriptMimeType = avData.getScriptMimeType();
			// With an empty script MIME type, the protocolInfo falls back to text/plain; otherwise
			// it becomes "http-get:*:<type>:*".
			if (null == scriptMimeType || 0 >= scriptMimeType.length()) {
				res.setAttribute("protocolInfo", "http-get:*:text/plain:*");
			} else {
				res.setAttribute("protocolInfo", "http-get:*:" + avData.getScriptMimeType() + ":*");
			}

			item.addResource(res);
		}

		DidlWriter out = new DidlWriter();
		out.write(item);

		// CurrentURIMetaData is set once, after the item is complete; setting it earlier would
		// send incomplete metadata.
		action.setArgument("CurrentURIMetaData", out.toString());
		boolean ret = action.invoke();

		if (null != errorListener && false == ret) {
			UpnpError err = action.getError();
			System.err.println("DLNA MediaController:: " + action.getName() + "" + err.getErrorCode() + " " + err.getErrorDescription());
			errorListener.OnError(err.getErrorCode(), err.getErrorDescription());
		}

		return ret;
	}

	/**
	 * Starts playback of whatever URI the last SetAVTransportURI set, at normal speed "1"; it
	 * returns false if the device lacks the action or the invoke fails.
	 */
	public boolean play(DlnaDevice device) {
		if (device == null) {
			return false;
		}

		Service service = device.getService("urn:schemas-upnp-org:service:AVTransport:1");
		if (service == null) {
			return false;
		}

		Action action = service.getAction("Play");
		if (action == null) {
			return false;
		}

		action.setArgument("InstanceID", "0");
		action.setArgument("Speed", "1");

		boolean ret = action.invoke();

		if (null != errorListener && false == ret) {
			UpnpError err = action.getError();
			System.err.println("DLNA MediaController:: " + action.getName() + "" + err.getErrorCode() + " " + err.getErrorDescription());
			errorListener.OnError(err.getErrorCode(), err.getErrorDescription());
		}

		return ret;
	}

	/**
	 * Pauses the transport; the error handling matches play.
	 */
	public boolean pause(DlnaDevice device) {
		if (device == null) {
			return false;
		}

		Service service = device.getService("urn:schemas-upnp-org:service:AVTransport:1");
		if (service == null) {
			return false;
		}

		Action action = service.getAction("Pause");
		if (action == null) {
			return false;
		}

		action.setArgument("InstanceID", "0");

		boolean ret = action.invoke();

		if (null != errorListener && false == ret) {
			UpnpError err = action.getError();
			System.err.println("DLNA MediaController:: " + action.getName() + "" + err.getErrorCode() + " " + err.getErrorDescription());
			errorListener.OnError(err.getErrorCode(), err.getErrorDescription());
		}

		return ret;
	}

	/**
	 * Stops the transport; the error handling matches play.
	 */
	public boolean stop(DlnaDevice device) {
		if (device == null) {
			return false;
		}

		Service service = device.getService("urn:schemas-upnp-org:service:AVTransport:1");
		if (service == null) {
			return false;
		}

		Action action = service.getAction("Stop");
		if (action == null) {
			return false;
		}

		action.setArgument("InstanceID", "0");

		boolean ret = action.invoke();
		if (null != errorListener && false == ret) {
			UpnpError err = action.getError();
			System.err.println("DLNA MediaController:: " + action.getName() + "" + err.getErrorCode() + " " + err.getErrorDescription());
			errorListener.OnError(err.getErrorCode(), err.getErrorDescription());
		}

		return ret;
	}

	/**
	 * absTime is passed to the device unchanged as the Target, so it must already be in the time
	 * format the device expects.
	 */
	public boolean seek(DlnaDevice device, String absTime) {
		if (device == null) {
			return false;
		}

		Service service = device.getService("urn:schemas-upnp-org:service:AVTransport:1");
		if (service == null) {
			return false;
		}

		Action action = service.getAction("Seek");
		if (action == null) {
			return false;
		}

		action.setArgument("InstanceID", "0");
		// REL_TIME is tried first.
		action.setArgument("Unit", "REL_TIME");
		action.setArgument("Target", absTime);

		boolean ret = action.invoke();
		// Only an error code that UpnpError classifies as an unsupported seek unit triggers a
		// second attempt with ABS_TIME and the same target; other errors are reported at once.
		if (false == ret) {
			int code = action.getError().getErrorCode();
			if (UpnpError.isSeekUnitUnsupported(code)) {
				action.setArgument("Unit", "ABS_TIME");

				ret = action.invoke();
			}
		}

		// After a retry, the error reported is the one from the ABS_TIME attempt.
		if (null != errorListener && false == ret) {
			UpnpError err = action.getError();
			System.err.println("DLNA MediaController:: " + action.getName() + "" + err.getErrorCode() + " " + err.getErrorDescription());
			errorListener.OnError(err.getErrorCode(), err.getErrorDescription());
		}

		return ret;
	}

	/**
	 * Unlike the setters, failures throw: a missing device, service or action throws
	 * NullPointerException, and a failed invoke throws DLNAException after notifying the listener.
	 */
	public int getVolume(DlnaDevice device) throws Exception {
		if (device == null) {
			throw new NullPointerException("Get Volume Failed!");
		}

		Service service = device.getService("urn:schemas-upnp-org:service:RenderingControl:1");
		if (service == null) {
			throw new NullPointerException("Get Volume Failed!");
		}

		Action action = service.getAction("GetVolume");
		if (action == null) {
			throw new NullPointerException("Get Volume Failed!");
		}

		action.setArgument("InstanceID", "0");
		action.setArgument("Channel", "Master");

		if (false == action.invoke()) {
			UpnpError err = action.getError();
			System.err.println("DLNA MediaController:: " + action.getName() + "" + err.getErrorCode() + " " + err.getErrorDescription());
			if (null != errorListener) {
				errorListener.OnError(err.getErrorCode(), err.getErrorDescription());
			}
			throw new DLNAException("Action Failed");
		}

		// Reads the step from the Volume state variable's allowed range; Integer.parseInt throws
		// NumberFormatException if the step is not numeric.
		StateVariable vol = service.getStateVariable("Volume");
		int istep = Integer.parseInt(vol.getRange().getStep());

		// Divides by the step using integer arithmetic, so a step of 5 and a CurrentVolume of 4
		// give 4 * 100 / 5 = 80.
		return (action.getIntArgument("CurrentVolume") * 100) / istep;
	}

	/**
	 * Invokes the "SubSwitch" action on the RenderingControl service, passing "on" or "off" in its
	 * "switch" argument.
	 */
	public boolean setSubtitleSwitch(DlnaDevice device, boolean value) {
		if (device == null) {
			return false;
		}

		Service service = device.getService("urn:schemas-upnp-org:service:RenderingControl:1");
		if (service == null) {
			return false;
		}

		Action action = service.getAction("SubSwitch");
		if (action == null) {
			return false;
		}

		action.setArgument("InstanceID", "0");
		action.setArgument("switch", true == value ? "on" : "off");

		boolean ret = action.invoke();

		if (null != errorListener && false == ret) {
			UpnpError err = action.getError();
			System.err.println("DLNA MediaController:: " + action.getName() + "" + err.getErrorCode() + " " + err.getErrorDescription());
			errorListener.OnError(err.getErrorCode(), err.getErrorDescription());
		}

		return ret;
	}

	public boolean setVolume(DlnaDevice device, int desiredVolume) {
		if (device == null) {
			return false;
		}

		Service service = device.getService("urn:schemas-upnp-org:service:RenderingControl:1");
		if (service == null) {
			return false;
		}

		Action action = service.getAction("SetVolume");
		if (action == null) {
			return false;
		}

		action.setArgument("InstanceID", "0");
		action.setArgument("Channel", "Master");

		String volumeStr;

		StateVariable vol = service.getStateVariable("Volume");

		// Computes minimum + step * desiredVolume / 100, evaluated left to right in integer
		// arithmetic. With minimum 0 and step 5, 80 gives 400 / 100 = 4 and 50 gives 250 / 100 =
		// 2, so values that are not multiples round down.
		volumeStr = Integer.toString((Integer.parseInt(vol.getRange().getMinimum()) + Integer.parseInt(vol.getRange().getStep()) * desiredVolume / 100));

		action.setArgument("DesiredVolume", volumeStr);

		boolean ret = action.invoke();

		if (null != errorListener && false == ret) {
			UpnpError err = action.getError();
			System.err.println("DLNA MediaController:: " + action.getName() + "" + err.getErrorCode() + " " + err.getErrorDescription());
			errorListener.OnError(err.getErrorCode(), err.getErrorDescription());
		}

		return ret;
	}

	/**
	 * Throws under the same rules as getVolume.
	 */
	public boolean getMute(DlnaDevice device) throws Exception {
		if (device == null) {
			throw new NullPointerException("Get Mute Failed!");
		}

		Service service = device.getService("urn:schemas-upnp-org:service:RenderingControl:1");
		if (service == null) {
			throw new NullPointerException("Get Mute Failed!");
		}

		Action action = service.getAction("GetMute");
		if (action == null) {
			throw new NullPointerException("Get Mute Failed!");
		}

		action.setArgument("InstanceID", "0");
		action.setArgument("Channel", "Master");
		if (false == action.invoke()) {
			UpnpError err = action.getError();
			System.err.println("DLNA MediaController:: " + action.getName() + "" + err.getErrorCode() + " " + err.getErrorDescription());
			if (null != errorListener) {
				errorListener.OnError(err.getErrorCode(), err.getErrorDescription());
			}
			throw new DLNAException("Action Failed");
		}

		String muteStr = action.getArgumentValue("CurrentMute");

		// Only the exact string "1" counts as muted; any other value, such as "0" or "true",
		// returns false.
		return muteStr.equals("1");
	}

	public boolean setMute(DlnaDevice device, boolean value) {
		if (device == null) {
			return false;
		}

		Service service = device.getService("urn:schemas-upnp-org:service:RenderingControl:1");
		if (service == null) {
			return false;
		}

		Action action = service.getAction("SetMute");
		if (action == null) {
			return false;
		}

		action.setArgument("InstanceID", "0");
		action.setArgument("Channel", "Master");
		// Sends mute as "1" or "0", matching what getMute reads back.
		action.setArgument("DesiredMute", true == value ? "1" : "0");

		boolean ret = action.invoke();
		if (null != errorListener && false == ret) {
			UpnpError err = action.getError();
			System.err.println("DLNA MediaController:: " + action.getName() + "" + err.getErrorCode() + " " + err.getErrorDescription());
			errorListener.OnError(err.getErrorCode(), err.getErrorDescription());
		}

		return ret;
	}

	/**
	 * Besides returning the position, it stores the position, duration, URI and track title in
	 * fields so that getTrackDuration, getTrackUri and getTrackMetaData can read them. Call it
	 * before using those getters.
	 */
	public String getPosition(DlnaDevice device) throws Exception {
		if (device == null) {
			throw new Exception("Get Media Position Failed!");
		}

		Service service = device.getService("urn:schemas-upnp-org:service:AVTransport:1");
		if (service == null) {
			throw new Exception("Get Media Position Failed!");
		}

		Action action = service.getAction("GetPositionInfo");
		if (action == null) {
			throw new Exception("Get Media Position Failed!");
		}

		action.setArgument("InstanceID", "0");
		// A failed invoke throws without notifying the listener and leaves the values stored by
		// the previous call in place.
		if (false == action.invoke()) {
			throw new Exception("Get Media Position Failed!");
		}

		relTime = action.getArgumentValue("RelTime");
		// Devices that answer NOT_IMPLEMENTED for RelTime get AbsTime in its place, so the
		// returned position is whichever of the two the device reports.
		if (relTime.equalsIgnoreCase("NOT_IMPLEMENTED")) {
			relTime = action.getArgumentValue("AbsTime");
		}
		trackDuration = action.getArgumentValue("TrackDuration");
		trackUri = action.getArgumentValue("TrackURI");

		String metaData = action.getArgumentValue("TrackMetaData");

		if (null != metaData && metaData.length() > 0 && !metaData.equalsIgnoreCase("NOT_IMPLEMENTED")) {
			XmlNode resultElement = null;
			XmlParser parser = ParserFactory.createParser();

			// For models whose name contains "DaPingMu", & is escaped before parsing, because
			// their metadata is sent unescaped in setMediaData.
			metaData = device.getModelName().contains("DaPingMu") ? metaData.replaceAll("&", "&amp;") : metaData;

			try {
				resultElement = parser.parse(metaData);

				// When the parsed metadata has no item child, trackMetaData is not reassigned and
				// keeps its value from an earlier call.
				XmlNode res = resultElement.getChild("item");
				if (null != res) {
					ItemNode item = new ItemNode();
					item.parse(res);
					trackMetaData = item.getTitle();
				}
			} catch (XmlParseException e) {
				ErrorLogger.log(e);
				trackMetaData = "";
			}
		} else {
			trackMetaData = "";
		}

		return relTime;
	}

	/**
	 * Returns the raw CurrentTransportState string; every failure throws a plain Exception, and
	 * the listener is not called.
	 */
	public String getTransportState(DlnaDevice device) throws Exception {
		if (device == null) {
			throw new Exception("Get Render State Failed!");
		}

		Service service = device.getService("urn:schemas-upnp-org:service:AVTransport:1");
		if (service == null) {
			throw new Exception("Get Render State Failed!");
		}

		Action action = service.getAction("GetTransportInfo");
		if (action == null) {
			throw new Exception("Get Render State Failed!");
		}

		action.setArgument("InstanceID", "0");
		if (false == action.invoke()) {
			throw new Exception("Get Render State Failed!");
		}

		return action.getArgumentValue("CurrentTransportState");
	}

	/**
	 * Returns the value stored by the last getPosition call, or null if it has never succeeded.
	 */
	public String getTrackUri() {
		return trackUri;
	}
	public String getTrackDuration() {
		return trackDuration;
	}
	public String getTrackMetaData() {
		return trackMetaData;
	}

	/**
	 * Queries ConnectionManager for the renderer's supported protocols and stores the Sink list in
	 * sinkProtocol, which changes how setAVTransportUri treats devices whose manufacturer contains
	 * "Sony".
	 */
	public String getProtocolInfo(DlnaDevice device) throws Exception {
		if (device == null) {
			throw new NullPointerException("Get Protocol Supported Failed!");
		}

		Service service = device.getService("urn:schemas-upnp-org:service:ConnectionManager:1");
		if (service == null) {
			throw new NullPointerException("Get Protocol Supported Failed!");
		}

		Action action = service.getAction("GetProtocolInfo");
		if (action == null) {
			throw new NullPointerException("Get Protocol Supported Failed!");
		}

		if (false == action.invoke()) {
			UpnpError err = action.getError();
			System.err.println("DLNA MediaController:: " + action.getName() + "" + err.getErrorCode() + " " + err.getErrorDescription());
			if (null != errorListener) {
				errorListener.OnError(err.getErrorCode(), err.getErrorDescription());
			}
			throw new DLNAException("Action Failed");
		}

		// Each call overwrites the stored list, so a later call for a different device changes
		// which protocols setAVTransportUri will accept.
		sinkProtocol = action.getArgumentValue("Sink");
		return sinkProtocol;
	}

	/**
	 * Subscribes to events from the service that matters for the device's role: AVTransport for a
	 * renderer, ContentDirectory for a server. Any other device type returns false.
	 */
	public boolean checkService(DlnaDevice device) {
		if (null == device) {
			return false;
		}

		// This uses an exact match on the device type string rather than isType, so the behaviour
		// of isType does not affect which branch is taken.
		if (device.getDeviceType().equals("urn:schemas-upnp-org:device:MediaRenderer:1")) {
			Service service = device.getService("urn:schemas-upnp-org:service:AVTransport:1");
			if (null == service) {
				return false;
			}

			return super.subscribe(service);
		} else if (device.getDeviceType().equals("urn:schemas-upnp-org:device:MediaServer:1")) {
			Service service = device.getService("urn:schemas-upnp-org:service:ContentDirectory:1");
			if (null == service) {
				return false;
			}

			return super.subscribe(service);
		}

		return false;
	}

	/**
	 * Returns the ContentDirectory "Id" argument; every failure throws a plain Exception, and the
	 * listener is not called.
	 */
	public String getSystemUpdateId(DlnaDevice device) throws Exception {
		if (device == null) {
			throw new Exception("Get System Update Id Failed!");
		}

		Service service = device.getService("urn:schemas-upnp-org:service:ContentDirectory:1");
		if (service == null) {
			throw new Exception("Get System Update Id Failed!");
		}

		Action action = service.getAction("GetSystemUpdateID");
		if (action == null) {
			throw new Exception("Get System Update Id Failed!");
		}

		if (false == action.invoke()) {
			throw new Exception("Get System Update Id Failed!");
		}

		return action.getArgumentValue("Id");
	}
}
