package net.torrario.avg.mml_gp;

import java.util.List;

/**
 * The album list, one CG name a line in album.txt; a name's album flag is its line index.
 */
public class AlbumData {
    private List<String> names;

    public AlbumData(TStorage storage) {
        names = storage.loadScript("album.txt");
    }

    public int getAlbumGlobalIndex(String name) {
        return names == null ? -1 : names.indexOf(name);
    }
}
