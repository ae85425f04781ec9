package it.daltavex.Utility;

import android.hardware.SensorManager;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import it.daltavex.atmmilano.R;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/** Metro lines by number, stops by their list of lines, interchanges, tram, train, bus and the metro map entry. */
	@Test
	public void iconsAndColoursFollowTypeAndLine() {
		assertEquals(R.drawable.ic_tipo_m1, Utils.GetIcona(1, "M1"));
		assertEquals(R.drawable.ic_tipo_m2, Utils.GetIcona(1, "M2"));
		assertEquals(R.drawable.ic_tipo_m3, Utils.GetIcona(13, "M3"));
		assertEquals(R.drawable.ic_tipo_m5, Utils.GetIcona(1, "M5"));
		// a stop's lines: one metro line among buses and trams, then an interchange
		assertEquals(R.drawable.ic_tipo_m1, Utils.GetIcona(1, "M1, 1"));
		assertEquals(R.drawable.ic_tipo_metro, Utils.GetIcona(1, "M1, M3, 54"));
		assertEquals(R.drawable.ic_tipo_metro, Utils.GetIcona(1, null));
		assertEquals(R.drawable.ic_tipo_metro, Utils.GetIcona(9, "@"));
		assertEquals(R.drawable.ic_tipo_treno, Utils.GetIcona(4, "S5"));
		assertEquals(R.drawable.ic_tipo_tram, Utils.GetIcona(5, "1"));
		assertEquals(R.drawable.ic_tipo_bus, Utils.GetIcona(2, "90"));
		assertEquals(R.drawable.ic_tipo_bus, Utils.GetIcona(2, "M1"));

		int m1 = Utils.GetColore(1, "M1"), m2 = Utils.GetColore(1, "M2"), m3 = Utils.GetColore(1, "M3"), m5 = Utils.GetColore(1, "M5");
		int treno = Utils.GetColore(4, "S5"), tram = Utils.GetColore(5, "1"), bus = Utils.GetColore(2, "90");
		assertEquals(7, new HashSet<>(Arrays.asList(m1, m2, m3, m5, treno, tram, bus)).size());
		for (int c : new int[]{m1, m2, m3, m5, treno, tram, bus})
			assertEquals(0xFF, c >>> 24);
		// red line 1, green line 2, the metro colour whatever the metro type
		assertTrue((m1 >> 16 & 0xFF) > (m1 >> 8 & 0xFF));
		assertTrue((m2 >> 8 & 0xFF) > (m2 >> 16 & 0xFF));
		assertEquals(m2, Utils.GetColore(12, "M2"));
		assertEquals(bus, Utils.GetColore(2, "M2"));
	}

	/** Kilometres, as FragmentMappa's 2.0 gap between path points reads them. */
	@Test
	public void distanceIsInKilometres() {
		LatLng duomo = new LatLng(45.4641, 9.1919), centrale = new LatLng(45.4852, 9.2038);
		float[] m = new float[1];
		Location.distanceBetween(duomo.latitude, duomo.longitude, centrale.latitude, centrale.longitude, m);
		double km = Utils.DistanzaLatLon(duomo, centrale);
		assertEquals(m[0] / 1000.0, km, m[0] / 1000.0 * 0.005);
		assertEquals(km, Utils.DistanzaLatLon(centrale, duomo), 1e-9);
		// one degree of a meridian on the 6371 km sphere
		assertEquals(111.195, Utils.DistanzaLatLon(new LatLng(45, 9), new LatLng(46, 9)), 0.001);
		assertEquals(0.0, Utils.DistanzaLatLon(duomo, duomo), 1e-9);
	}

	/**
	 * LocationHelper's chain: the matrix of an orientation read back by SensorManager.getOrientation,
	 * the order of the product, and one gyro step turning the phone a quarter turn to the left.
	 */
	@Test
	public void rotationMathMatchesSensorManager() {
		float[] o = {0.5f, -0.3f, 0.2f};
		float[] r = Utils.getRotationMatrixFromOrientation(o);
		float[] back = new float[3];
		SensorManager.getOrientation(r, back);
		assertArrayEquals(o, back, 1e-5f);
		float[] rt = {r[0], r[3], r[6], r[1], r[4], r[7], r[2], r[5], r[8]};
		float[] id = {1, 0, 0, 0, 1, 0, 0, 0, 1};
		assertArrayEquals(id, Utils.matrixMultiplication(r, rt), 1e-5f);

		float[] a = {1, 2, 3, 4, 5, 6, 7, 8, 9};
		float[] perm = {0, 1, 0, 0, 0, 1, 1, 0, 0};
		assertArrayEquals(a, Utils.matrixMultiplication(id, a), 0f);
		assertArrayEquals(a, Utils.matrixMultiplication(a, id), 0f);
		assertArrayEquals(new float[]{3, 1, 2, 6, 4, 5, 9, 7, 8}, Utils.matrixMultiplication(a, perm), 0f);

		// 0.5 rad/s about (0.6, 0, 0.8) for 2 s: half the interval passed, half of 1 rad turned
		float[] q = new float[4];
		Utils.getRotationVectorFromGyro(new float[]{0.3f, 0f, 0.4f}, q, 1.0f);
		float s = (float) Math.sin(0.5);
		assertArrayEquals(new float[]{0.6f * s, 0f, 0.8f * s, (float) Math.cos(0.5)}, q, 1e-6f);
		Utils.getRotationVectorFromGyro(new float[]{0f, 0f, 0f}, q, 0.01f);
		assertArrayEquals(new float[]{0, 0, 0, 1}, q, 0f);

		// flat phone heading 0.4 rad turns left at pi/2 rad/s for 1 s: the heading drops by pi/2
		float[] gyroMatrix = Utils.matrixMultiplication(id, Utils.getRotationMatrixFromOrientation(new float[]{0.4f, 0f, 0f}));
		Utils.getRotationVectorFromGyro(new float[]{0f, 0f, (float) (Math.PI / 2)}, q, 0.5f);
		float[] delta = new float[9];
		SensorManager.getRotationMatrixFromVector(delta, q);
		SensorManager.getOrientation(Utils.matrixMultiplication(gyroMatrix, delta), back);
		assertArrayEquals(new float[]{(float) (0.4 - Math.PI / 2), 0f, 0f}, back, 1e-5f);
	}
}
