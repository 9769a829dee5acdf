package com.lanteza.wms.sourcecontrol.drivers;

/**
 * Settings of one controlled source: the driver name and where and how to reach the source.
 */
public class SourceControlContext
{
	/**
	 * One setting; get(defaultValue) gives its value or the default when it is not set.
	 */
	public static class Setting<T>
	{
		private T value = null;

		public T get(T defaultValue)
		{
			// A set value wins even when it equals the default; only null counts as unset.
			return value == null ? defaultValue : value;
		}

		public void set(T value)
		{
			this.value = value;
		}

		public boolean isSet()
		{
			return value != null;
		}

		@Override
		public String toString()
		{
			return String.valueOf(value);
		}
	}

	public final Setting<String> driver = new Setting<String>();
	public final Setting<String> host = new Setting<String>();
	public final Setting<Integer> port = new Setting<Integer>();
	public final Setting<String> username = new Setting<String>();
	public final Setting<String> password = new Setting<String>();

	/**
	 * A context is usable when it names a driver and a host.
	 */
	public boolean isValid()
	{
		// Port, username and password are optional.
		return driver.isSet() && host.isSet();
	}

	@Override
	public String toString()
	{
		// The password is left out of the text.
		return "driver=" + driver + " host=" + host + " port=" + port + " username=" + username;
	}
}
