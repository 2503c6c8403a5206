package stubs.cu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.mbs.services.cu.generator.DefaultControlUnit;
import org.mbs.services.cu.generator.DefaultControlUnitModel;

/**
 * A state-variable listener gets the current values and the changes of the variables its filter
 * matches, and nothing else; an unchanged value is not published again.
 */
class ControlUnitAdminImplTest {

	static class Hood extends DefaultControlUnitModel {
		Hood() {
			super("hood", "h1");
		}

		protected Hashtable getModelInitValues(Hashtable values) {
			values.put("light", Boolean.FALSE);
			values.put("fan", Integer.valueOf(0));
			return values;
		}
	}

	@Test
	void listenerGetsOnlyWhatItsFilterMatches() throws Exception {
		ControlUnitAdminImpl admin = new ControlUnitAdminImpl();
		Hood hood = new Hood();
		admin.addUnit(new DefaultControlUnit(hood, null), "hood", "h1");
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		admin.addListener((type, id, var, value) -> got.add(type + "/" + id + "/" + var + "=" + value),
				"(&(mbs.control.type=hood)(mbs.control.var.id=fan))", true);

		hood.updateSV("light", Boolean.TRUE);
		hood.updateSV("fan", Integer.valueOf(2));
		hood.updateSV("fan", Integer.valueOf(2));
		assertEquals("hood/h1/fan=0", got.poll(5, TimeUnit.SECONDS));
		assertEquals("hood/h1/fan=2", got.poll(5, TimeUnit.SECONDS));
		assertNull(got.poll(300, TimeUnit.MILLISECONDS));
	}
}
