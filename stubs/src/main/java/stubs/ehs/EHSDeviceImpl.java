// Stands in for the platform's EHS device service (org.mbs.services.ehs.EHSDevice implementation).
package stubs.ehs;

import java.util.Hashtable;
import java.util.Vector;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSDeviceProperties;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.EHSMessage;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * An enrolled device, registered as an EHSDevice service. Requests go out through the stack's
 * connection manager; incoming messages go to the receiver (the device model a driver attached),
 * and a message that answers a pending request is paired with it.
 */
public class EHSDeviceImpl implements EHSDevice
{
	/** How long a request waits for its reply before it is dropped from the pending list. */
	static final long REPLY_TIMEOUT = 10000L;

	/** Set by the device model: request/reply matching and message delivery. */
	public interface Receiver
	{
		boolean isReply(EHSMessage sent, EHSMessage answer);

		void received(EHSMessage message);
	}

	private final EHSStack stack;
	private final EHSDeviceProperties props;
	private final Vector pending = new Vector();
	private volatile Receiver receiver;
	private ServiceRegistration reg;

	EHSDeviceImpl(EHSStack stack, EHSDeviceProperties props)
	{
		this.stack = stack;
		this.props = props;
	}

	public EHSDeviceProperties getEHSDeviceProperties()
	{
		return props;
	}

	public void setReceiver(Receiver receiver)
	{
		this.receiver = receiver;
	}

	/**
	 * Sends the message; with <code>expectReply</code> the message waits (up to REPLY_TIMEOUT)
	 * for the incoming message that the receiver's isReply pairs with it.
	 */
	public void sendRequest(EHSMessage message, boolean expectReply) throws EHSException
	{
		if (expectReply)
			pending.addElement(new Object[] {message, new Long(System.currentTimeMillis() + REPLY_TIMEOUT)});
		stack.send(this, message);
	}

	/** Delivers an incoming message; returns whether it answered a pending request. */
	boolean received(EHSMessage message)
	{
		Receiver r = receiver;
		boolean reply = false;
		synchronized (pending)
		{
			long now = System.currentTimeMillis();
			for (int i = 0; i < pending.size(); i++)
			{
				Object[] p = (Object[]) pending.elementAt(i);
				if (((Long) p[1]).longValue() < now)
					pending.removeElementAt(i--);
				else if (!reply && r != null && r.isReply((EHSMessage) p[0], message))
				{
					reply = true;
					pending.removeElementAt(i--);
				}
			}
		}
		if (r != null)
			r.received(message);
		return reply;
	}

	void register(BundleContext bc)
	{
		Hashtable p = new Hashtable();
		p.put("device.type", "ehs");
		p.put("ehs.device.descriptor", new Integer(props.getDeviceDescriptor() & 0xFFFF));
		p.put("ehs.instance.id", new Integer(props.getInstanceId() & 0xFF));
		reg = bc.registerService(EHSDevice.class.getName(), this, p);
	}

	void unregister()
	{
		try
		{
			reg.unregister();
		}
		catch (IllegalStateException e)
		{
			// already gone with the bundle
		}
	}
}
