// Stand-in: the renamed UPnP stack's ContentDirectory Browse request, over an Action.
package com.baidu.cyberplayer.utils;

public class BrowseRequest {
	private final Action action;

	public BrowseRequest(Action action) {
		this.action = action;
	}

	public void setObjectId(String id) {
		action.setArgument("ObjectID", id);
	}

	public void setBrowseFlag(String flag) {
		action.setArgument("BrowseFlag", flag);
	}

	public void setStartingIndex(int index) {
		action.setArgument("StartingIndex", Integer.toString(index));
	}

	public void setRequestedCount(int count) {
		action.setArgument("RequestedCount", Integer.toString(count));
	}

	public void setFilter(String filter) {
		action.setArgument("Filter", filter);
	}

	public void setSortCriteria(String sort) {
		action.setArgument("SortCriteria", sort);
	}

	public boolean execute() {
		return action.invoke();
	}

	public int getTotalMatches() {
		return action.getIntArgument("TotalMatches");
	}

	public int getNumberReturned() {
		return action.getIntArgument("NumberReturned");
	}

	public Argument getArgument(String name) {
		org.cybergarage.upnp.Argument arg = action.getArgument(name);
		return null == arg ? null : new Argument(arg.getValue());
	}
}
