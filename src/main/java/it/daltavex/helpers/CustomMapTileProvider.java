/*
 * Serves Google Maps tiles from a zip archive that Utils.getMapsFile opens once in the
 * constructor. Each getTile call looks up an entry named from zoom, x and y, reads it whole into a
 * byte array and wraps it in a 256x256 Tile. Zoom levels above 18 get a drawable re-encoded as PNG
 * instead. A missing archive, a missing entry or a read failure yields null, which becomes
 * NO_TILE.
 */
package it.daltavex.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import it.daltavex.Utility.Utils;
import it.daltavex.atmmilano.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CustomMapTileProvider implements TileProvider {

	private static final int TILE_WIDTH 	= 256;
    private static final int TILE_HEIGHT 	= 256;
    private static final int BUFFER_SIZE 	= 16 * 1024;

    /**
     * Stays null if opening the archive throws, and then every later tile request returns NO_TILE,
     * zoom hint included.
     */
    private ZipFile expansionFile = null;     // Instantiate file once.
    
    private Context mCtx = null;
    
    public CustomMapTileProvider(Context ctx) {
       
    	mCtx = ctx;
    	
    	try {
			expansionFile = Utils.getMapsFile(ctx);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        byte[] image = readTileImage(x, y, zoom);
        // A null image means nothing to show here, so the map gets NO_TILE rather than an empty
        // Tile.
        return (image == null) ? NO_TILE : new Tile(TILE_WIDTH, TILE_HEIGHT, image);
    }

    /**
     * Helper method to read the tile image from the zip maps file
     */
    private byte[] readTileImage(int x, int y, int zoom) {
        InputStream buf = null;
        byte[] buffer = null;
        ByteArrayOutputStream byteout = null;     

        //check if source maps files exists
        if(expansionFile == null)	return null;

        try {
            // Checked before the entry lookup, so zoom 19 and above never touch the archive; the
            // bitmap is recompressed on each such call.
            if(zoom > 18) {
         	   
            	// beyond the available zoom levels, show the zoom-out hint tile
                        	
            	Bitmap b = ((BitmapDrawable)mCtx.getResources().
            			getDrawable(R.drawable.zoom_out_map_3)).getBitmap(); 
            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
            	b.compress(Bitmap.CompressFormat.PNG, 100, baos);
            	return baos.toByteArray();
            }

            // For x=3, y=5, zoom=4 this gives "MapQuest/4/3/5.jpg".
            String pathToFileInsideZip = getTileFilename(x, y, zoom);       
            int c = 0;        

            ZipEntry ze =  expansionFile.getEntry(pathToFileInsideZip);
            if(ze == null)
                return null;
          
            buf = expansionFile.getInputStream(ze);
            byteout = new ByteArrayOutputStream();            
            buffer = new byte[BUFFER_SIZE];
                        
            // Copies in 16 KB chunks until read returns -1, so an entry of any size is read in
            // full.
            while ((c = buf.read(buffer, 0, buffer.length)) != -1)         
            {          
                byteout.write(buffer, 0, c);
            }
          
            byteout.flush();
            buffer = byteout.toByteArray();
                        
        } catch (IOException e) {       
            e.printStackTrace();
            buffer = null;
        } catch (OutOfMemoryError e) {
	            e.printStackTrace();
	            buffer = null;
        } finally {
           // Runs on every path, early returns included; close failures are swallowed so they
           // cannot replace the result.
           if(buf != null) {
        	   try {buf.close();} catch (Exception e) {};
           }
           if(byteout != null) {
        	   try {byteout.close();} catch (Exception e) {};
           }
        }    
        return buffer;
    }
    
    private String getTileFilename(int x, int y, int zoom) {
        return "MapQuest/" + zoom + '/' + x + '/' + y + ".jpg";
    }      
}
