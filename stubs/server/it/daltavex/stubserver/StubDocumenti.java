// Part of the stand-in server: builds its offline map archive and timetable PDFs.
package it.daltavex.stubserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Files StubServer builds: the offline map archive (a zip of JPEG tiles) and the timetable PDF.
 */
class StubDocumenti {

	static final int LATO = 256;
	/** Fixed entry time, so the same data always gives the same archive bytes. */
	static final long DATA_VOCI = 1577836800000L;

	//region Map tiles

	/** Tile column of a longitude at a zoom (Web Mercator, as the map's tile provider counts). */
	static double mondoX(double lng, int zoom) {
		return (lng + 180) / 360 * LATO * (1 << zoom);
	}

	/** Tile row of a latitude at a zoom, row 0 at the north. */
	static double mondoY(double lat, int zoom) {
		double r = Math.toRadians(lat);
		return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * LATO * (1 << zoom);
	}

	/**
	 * For each zoom the 3x3 tiles around the centre, as entries "MapQuest/z/x/y.jpg".
	 */
	static byte[] zipMappe(StubServer s, double lat, double lng, int[] zooms) throws IOException {
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		for (int z : zooms) {
			int cx = (int) Math.floor(mondoX(lng, z) / LATO);
			int cy = (int) Math.floor(mondoY(lat, z) / LATO);
			for (int x = cx - 1; x <= cx + 1; x++) {
				for (int y = cy - 1; y <= cy + 1; y++) {
					ZipEntry e = new ZipEntry("MapQuest/" + z + "/" + x + "/" + y + ".jpg");
					e.setTime(DATA_VOCI);
					zip.putNextEntry(e);
					zip.write(tessera(s, z, x, y));
					zip.closeEntry();
				}
			}
		}
		zip.close();
		return out.toByteArray();
	}

	/** One tile: a plain ground with a light grid, the line paths in their colours and the stops. */
	static byte[] tessera(StubServer s, int z, int x, int y) throws IOException {
		BufferedImage img = new BufferedImage(LATO, LATO, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(242, 239, 233));
		g.fillRect(0, 0, LATO, LATO);
		g.setColor(new Color(225, 221, 212));
		for (int k = 0; k <= LATO; k += 32) {
			g.drawLine(k, 0, k, LATO);
			g.drawLine(0, k, LATO, k);
		}
		double ox = x * LATO;
		double oy = y * LATO;

		g.setStroke(new BasicStroke(z >= 13 ? 3f : 2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (JsonNode lin : s.tabelle.get("LineeV2")) {
			List<JsonNode> seg = s.dove("Segmenti", "IDLinea", lin.get("Id").asInt());
			Collections.sort(seg, new Comparator<JsonNode>() {
				@Override
				public int compare(JsonNode a, JsonNode b) {
					return a.get("Numero").asInt() - b.get("Numero").asInt();
				}
			});
			if (seg.size() < 2)
				continue;
			Path2D.Double p = new Path2D.Double();
			boolean primo = true;
			for (JsonNode n : seg) {
				double px = mondoX(n.get("Coord").get("Lng").asDouble(), z) - ox;
				double py = mondoY(n.get("Coord").get("Lat").asDouble(), z) - oy;
				if (primo)
					p.moveTo(px, py);
				else
					p.lineTo(px, py);
				primo = false;
			}
			g.setColor(rgb(StubServer.colore(lin)));
			g.draw(p);
		}
		for (JsonNode f : s.tabelle.get("Fermate")) {
			double px = mondoX(StubServer.lng(f), z) - ox;
			double py = mondoY(StubServer.lat(f), z) - oy;
			g.setColor(Color.WHITE);
			g.fillOval((int) px - 3, (int) py - 3, 7, 7);
			g.setColor(new Color(60, 60, 60));
			g.drawOval((int) px - 3, (int) py - 3, 7, 7);
		}
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (!ImageIO.write(img, "jpg", b))
			throw new IOException("no JPEG writer");
		return b.toByteArray();
	}

	/** "rgb(r,g,b)" as a Color. */
	static Color rgb(String s) {
		String[] c = s.replace("rgb(", "").replace(")", "").split(",");
		return new Color(Integer.parseInt(c[0].trim()), Integer.parseInt(c[1].trim()), Integer.parseInt(c[2].trim()));
	}

	//endregion

	//region PDF

	/**
	 * A PDF 1.4 with one A4 page per list of lines: the first three lines of a page in bold, the
	 * rest in Courier so the minutes line up.
	 */
	static byte[] pdf(String titolo, List<List<String>> pagine) throws IOException {
		List<byte[]> oggetti = new ArrayList<byte[]>();
		int nPagine = pagine.size();
		// 1 catalog, 2 page tree, 3 and 4 fonts, 5 info, then a page and its contents per page
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < nPagine; i++)
			kids.append(6 + i * 2).append(" 0 R ");
		oggetti.add(latin("<< /Type /Catalog /Pages 2 0 R >>"));
		oggetti.add(latin("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + nPagine + " >>"));
		oggetti.add(latin("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>"));
		oggetti.add(latin("<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>"));
		oggetti.add(latin("<< /Title (" + escape(titolo) + ") /Producer (StubServer) >>"));
		for (int i = 0; i < nPagine; i++) {
			StringBuilder c = new StringBuilder("BT\n/F1 13 Tf\n16 TL\n50 790 Td\n");
			List<String> righe = pagine.get(i);
			for (int r = 0; r < righe.size(); r++) {
				if (r == 3)
					c.append("/F2 10 Tf\n13 TL\n");
				c.append("(").append(escape(righe.get(r))).append(") Tj T*\n");
			}
			c.append("ET\n");
			byte[] contenuto = latin(c.toString());
			oggetti.add(latin("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents "
					+ (7 + i * 2) + " 0 R >>"));
			ByteArrayOutputStream st = new ByteArrayOutputStream();
			st.write(latin("<< /Length " + contenuto.length + " >>\nstream\n"));
			st.write(contenuto);
			st.write(latin("endstream"));
			oggetti.add(st.toByteArray());
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(latin("%PDF-1.4\n"));
		out.write(new byte[]{'%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n'});
		long[] pos = new long[oggetti.size()];
		for (int i = 0; i < oggetti.size(); i++) {
			pos[i] = out.size();
			out.write(latin((i + 1) + " 0 obj\n"));
			out.write(oggetti.get(i));
			out.write(latin("\nendobj\n"));
		}
		long xref = out.size();
		StringBuilder x = new StringBuilder("xref\n0 " + (oggetti.size() + 1) + "\n0000000000 65535 f \n");
		for (long p : pos)
			x.append(String.format(Locale.ROOT, "%010d 00000 n \n", p));
		x.append("trailer\n<< /Size ").append(oggetti.size() + 1).append(" /Root 1 0 R /Info 5 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		out.write(latin(x.toString()));
		return out.toByteArray();
	}

	static byte[] latin(String s) {
		return s.getBytes(StubServer.LATIN1);
	}

	/** PDF string escapes; characters outside Latin-1 become '?'. */
	static String escape(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '(' || c == ')' || c == '\\')
				b.append('\\').append(c);
			else if (c > 0xff)
				b.append('?');
			else
				b.append(c);
		}
		return b.toString();
	}

	//endregion
}
