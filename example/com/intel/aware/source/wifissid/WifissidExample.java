// Plays the context framework's part for one activation: the phone is Robolectric's.
package com.intel.aware.source.wifissid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.intel.context.service.CFException;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifissidExample
{
	/**
	 * Volatile, so a publish made on another thread is seen by the polling loop below.
	 */
	private volatile boolean mUpdated = false;

	@Test
	public void run() throws Exception
	{
		WifissidJavaSource source = Robolectric.setupService(WifissidJavaSource.class);
		// The engine argument is null, so the source runs here without any engine.
		source.init(null);

		SubscriptionTuplet tuplet = new SubscriptionTuplet();
		// Null when the options property is not set; the source's answer to that is printed.
		tuplet.options = System.getProperty("options");
		DataSetIdent dataSet = new DataSetIdent();
		dataSet.setValue("example".getBytes());
		SourcePublisher publisher = (dSet, item) -> {
			System.out.println("update " + new String(dSet.value) + ": " + item.value);
			mUpdated = true;
		};

		try
		{
			// A rejected activation prints the CFException message instead of failing the run.
			System.out.println("activateContext: " + source.activateContext(tuplet, dataSet, publisher));
		}
		catch (CFException e)
		{
			System.out.println("activateContext: " + e.getMessage());
		}
		// Waits at most 50 × 100 ms, about 5 s, idling the main looper so queued work and
		// broadcasts run; stops at the first update.
		for (int i = 0; i < 50 && !mUpdated; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// Runs even when activation threw or nothing was published.
		System.out.println("deactivateContext: " + source.deactivateContext(dataSet));
	}
}
