package com.nortetro.songs.ikhits;

final class Audio523943$18 implements Runnable {

    /** The audio. */
    final Audio523943 audio;
    
    /** The item. */
    final AudioItem item;

    Audio523943$18(Audio523943 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Same result as a null info in Audio523943$17, except that access$5500 runs before the fields
     * are filled rather than after.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio523943.access$5300(audio);
        Audio523943.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio523943.access$5100(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
