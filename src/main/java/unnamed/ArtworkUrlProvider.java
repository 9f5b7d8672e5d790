package unnamed;

import com.free.music.model.Album;
import com.free.music.model.Artist;

/**
 * Artwork URL (Album, Artist etc...) provider interface
 */
public interface ArtworkUrlProvider {
	/**
	 * Get Album artwork URL
	 *
	 * @param album A music Album
	 */
	String getAlbumArtUrl(Album album);

	/**
	 * Get Artist artwork URL
	 *
	 * @param artist A music Artist
	 */
	String getArtistArtUrl(Artist artist);
}
