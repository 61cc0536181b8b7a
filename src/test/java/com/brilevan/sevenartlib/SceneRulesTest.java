/*
 * Tests for the scene library: how XmlSceneReader parses the app's scene and hand-written scenes,
 * the timing rules and interpolation of LinearAnimation, how ParticleEngine places, moves and
 * wraps particles, and how AbstractTheme scales bitmaps. Scenes given as text go through parse,
 * which puts a proxied text parser into the reader, so broken scenes need no resource files. Every
 * animation or engine is built fresh and driven by update calls with millisecond deltas, whose
 * results the asserts trace.
 */
package com.brilevan.sevenartlib;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.util.Xml;

import com.brilevan.sevenartlib.inscene.SceneElement;
import com.brilevan.sevenartlib.inscene.XmlSceneReader;
import com.brilevan.snowvillagewallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class SceneRulesTest {
	Context context = RuntimeEnvironment.getApplication();

	/** Parses a scene given as text, as if it were an XML resource. */
	boolean parse(String scene) throws Exception {
		XmlPullParser text = Xml.newPullParser();
		text.setInput(new StringReader(scene));
		// Every call is passed to the text parser except close, which XmlPullParser lacks, so the
		// reader can close it as it would a resource parser.
		XmlResourceParser parser = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {XmlResourceParser.class},
				(proxy, method, args) -> method.getName().equals("close") ? null : method.invoke(text, args));
		XmlSceneReader reader = new XmlSceneReader(context);
		// Replaces the reader's mParser by reflection so parse reads the text; no scene resource
		// is set on this reader.
		ReflectionHelpers.setField(reader, "mParser", parser);
		return reader.parse();
	}

	@Test
	public void theSceneParsesAndBrokenScenesGiveFalse() throws Exception {
		XmlSceneReader reader = new XmlSceneReader(context);
		// The app's own scene: its background is fon, it has eight elements, and the first
		// element's position animation keeps 2 effective values.
		reader.setSceneResource(R.xml.scene);
		assertTrue(reader.parse());
		assertEquals(R.drawable.fon, reader.getBackgroundResId());
		assertEquals(8, reader.getElements().length);
		assertEquals(2, ((SceneElement.LinearAnimation) reader.getElements()[0].getPositionAnimation())
				.getEffectiveValuesCount());

		// A resource id with no scene behind it makes parse return false rather than throw.
		reader.setSceneResource(0x7f04ffff);
		assertFalse(reader.parse());

		// The smallest scene that passes: a background and one element with an integer id and an
		// init inside it.
		assertTrue(parse("<s><background drawable='fon'/><element id='1' drawable='santa'><init x='5'/></element></s>"));
		// In order, these fail for: no background, an unknown drawable, a non-numeric id, a nested
		// element, an init outside any element, and a fractional coordinate in init or in
		// translate.
		String[] broken = {
			"<s><element id='1' drawable='santa'/></s>",
			"<s><background drawable='nothing'/></s>",
			"<s><background drawable='fon'/><element id='one' drawable='santa'/></s>",
			"<s><background drawable='fon'/><element id='1' drawable='santa'><element id='2' drawable='bears'/></element></s>",
			"<s><background drawable='fon'/><init x='1'/></s>",
			"<s><background drawable='fon'/><element id='1' drawable='santa'><init x='1.5'/></element></s>",
			"<s><background drawable='fon'/><element id='1' drawable='santa'><translate fromX='1.5' toX='2'/></element></s>",
		};
		for (String scene : broken)
			assertFalse(scene, parse(scene));

		// This alpha breaks a timing rule such as the one in animationTimingRules (repeat period
		// 500 under duration 1000). The error escapes parse as an IllegalArgumentException whose
		// message starts with the element's id, instead of turning into false.
		try {
			parse("<s><background drawable='fon'/><element id='7' drawable='santa'>"
					+ "<alpha fromAlpha='0' toAlpha='9' duration='1000' repeatPeriodDuration='500'/></element></s>");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().startsWith("element id=7"));
		}
	}

	/**
	 * A single-value linear animation from from to to over duration ms, the base that every timing
	 * case below adds to.
	 */
	static SceneElement.LinearAnimation animation(int duration, float from, float to) {
		SceneElement.LinearAnimation anim = new SceneElement.LinearAnimation();
		anim.setDuration(duration);
		anim.setValuesRange(new float[] {from}, new float[] {to});
		return anim;
	}

	static void assertRejected(Runnable set) {
		try {
			set.run();
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void animationTimingRules() {
		// The cases fit two rules. A repeat period may not be shorter than the duration: 500
		// against 1000 fails. A rewind needs a period with room for it after the forward run,
		// rewindStart + duration ≤ period: 1000 + 1000 > 1500 and 3500 + 1000 > 4000 fail, while
		// 3000 + 1000 = 4000 passes.
		SceneElement.LinearAnimation anim = animation(1000, 0, 100);
		assertRejected(() -> anim.setRepeatPeriodDuration(500));
		assertRejected(() -> anim.setRewindStartTime(500));
		anim.setRepeatPeriodDuration(1500);
		assertRejected(() -> anim.setRewindStartTime(1000));
		anim.setRepeatPeriodDuration(4000);
		assertRejected(() -> anim.setRewindStartTime(3500));
		anim.setRewindStartTime(3000);

		// the start offset holds the animation, then only the time past it counts
		SceneElement.LinearAnimation delayed = animation(1000, 0, 100);
		delayed.setStartOffset(500);
		// 300 ms lies inside the 500 ms offset, so the value stays 0; after 300 ms more, 100 of
		// the 1000 ms have run, and 10% of 0→100 gives 10.
		delayed.update(300);
		assertEquals(0, delayed.getValues()[0], 0.001);
		delayed.update(300);
		assertEquals(10, delayed.getValues()[0], 0.001);

		// a new period restarts from the start values with the time inside the period
		SceneElement.LinearAnimation repeated = animation(2000, 0, 200);
		repeated.setRepeatPeriodDuration(4000);
		// 9500 ms in 4000 ms periods is 1500 ms into the third period, and 1500/2000 of 0→200
		// gives 150.
		repeated.update(9500);
		assertEquals(150, repeated.getValues()[0], 0.001);

		// the rewind runs back toward the start, and the next period runs forward again
		SceneElement.LinearAnimation rewound = animation(1000, 0, 100);
		rewound.setRepeatPeriodDuration(4000);
		rewound.setRewindStartTime(2000);
		// The deltas add up: at 1000 ms the forward run ends at 100. At 2300 ms the rewind has run
		// 300 ms, giving 100 − 30 = 70. At 4100 ms a new period began 100 ms ago and runs forward
		// again, giving 10.
		rewound.update(1000);
		assertEquals(100, rewound.getValues()[0], 0.001);
		rewound.update(1300);
		assertEquals(70, rewound.getValues()[0], 0.001);
		rewound.update(1800);
		assertEquals(10, rewound.getValues()[0], 0.001);
	}

	@Test
	public void particlesFillTheirStripesFallAndWrapAround() {
		ParticleEngine engine = new ParticleEngine();
		engine.setRect(0, 0, 100, 100);
		engine.addType(0, 10, 10);
		// generate returns how many particles it made: 22 here, 11 per stripe as counted further
		// down.
		assertEquals(22, engine.generate(2, 0, false));
		assertEquals(20, engine.getX(0), 0.001);
		assertEquals(90, engine.getY(0), 0.001);
		assertEquals(70, engine.getX(11), 0.001);

		// no speed variation: each particle falls at the set speed
		engine.setSpeed(100);
		engine.generate(2, 0, false);
		// At a speed of 100, 100 ms moves each particle 10 down, so particle 0 goes from 90 to
		// 100.
		engine.update(100);
		assertEquals(100, engine.getY(0), 0.001);
		assertEquals(0, engine.getY(10), 0.001);
		// past the bottom it comes back in above the top
		engine.update(900);
		// 900 ms more takes it to 190, and it re-enters 110 higher, at 80, so the wrap span here
		// is 110.
		assertEquals(80, engine.getY(0), 0.001);

		// A spread of 20 puts every speedAdjust in (−10, 10], half the spread each way.
		engine.setSpeed(100, 20);
		engine.generate(2, 0, true);
		int[] perStripe = new int[2];
		for (ParticleEngine.Particle p : engine.mParticles) {
			assertTrue(p.speedAdjust > -10 && p.speedAdjust <= 10);
			perStripe[engine.getStripeOf(p)]++;
		}
		assertArrayEquals(new int[] {11, 11}, perStripe);

		// a removed type no longer counts: the stripes follow the widest type left
		engine.addType(1, 40, 40);
		engine.removeType(1);
		assertEquals(110, engine.generate(-1, 0, false));
	}

	@Test
	public void bitmapsScaleUpToTheScreen() {
		// The factor is the larger of the screen/bitmap width and height ratios, never under 1.
		// 800/400 = 2 beats 480/1000. 320/960 and 470/800 are both under 1, giving 1. max(4.8, 8)
		// = 8.
		assertEquals(2f, AbstractTheme.calculateScaleFactor(1000, 400, 480, 800), 0.001);
		assertEquals(1f, AbstractTheme.calculateScaleFactor(960, 800, 320, 470), 0.001);
		assertEquals(8f, AbstractTheme.calculateScaleFactor(100, 100, 480, 800), 0.001);

		Bitmap bitmap = Bitmap.createBitmap(333, 10, Bitmap.Config.ARGB_8888);
		// Factor 1 returns the same bitmap object; at 1.5, 333 × 10 becomes 500 × 15, with 499.5
		// coming out as 500.
		assertSame(bitmap, AbstractTheme.scaleBitmap(bitmap, 1f));
		Bitmap scaled = AbstractTheme.scaleBitmap(bitmap, 1.5f);
		assertEquals(500, scaled.getWidth());
		assertEquals(15, scaled.getHeight());
	}
}
