package zenvetia.core.provider.random;

/**
 * A thread that stays alive for the given number of milliseconds; the caller counts how often it
 * can yield meanwhile and uses the count as seed material.
 */
public class Randomizer extends Thread
{
	private int millis;

	public Randomizer(int millis)
	{
		this.millis = millis;
		// A daemon thread, so one still sleeping does not keep the JVM from exiting.
		setDaemon(true);
	}

	public void run()
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag; the thread then ends early.
			Thread.currentThread().interrupt();
		}
	}
}
