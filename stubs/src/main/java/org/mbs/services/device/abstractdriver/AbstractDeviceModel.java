// Stands in for the platform's device framework (org.mbs.services.device.abstractdriver).
package org.mbs.services.device.abstractdriver;

import org.mbs.services.cu.generator.DefaultControlUnitModel;

/**
 * State model of a device's control unit; init() runs on its own thread once the unit is
 * registered, and again on startInitialization().
 */
public abstract class AbstractDeviceModel extends DefaultControlUnitModel
{
	public static final Integer INTEGER_ZERO = new Integer(0);
	public static final Integer INTEGER_ONE = new Integer(1);
	public static final Integer INTEGER_MINUS_ONE = new Integer(-1);

	protected AbstractDeviceModel(String type, String id)
	{
		super(type, id);
	}

	protected void init()
	{
	}

	/** Called after each init(). */
	protected void initialized()
	{
	}

	protected void startInitialization()
	{
		startThread(new Runnable()
		{
			public void run()
			{
				init();
				initialized();
			}
		}, "Initialization of " + getType() + " " + getId());
	}

	protected void startThread(Runnable r, String threadName)
	{
		Thread t = new Thread(r, threadName);
		t.setDaemon(true);
		t.start();
	}
}
