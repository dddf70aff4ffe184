package com.nortetro.songs.ikhits;

final class Audio523943$17 implements AudioResultListener {

    /** The audio. */
    final Audio523943 audio;

    /** The item. */
    final AudioItem item;

    Audio523943$17(Audio523943 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioInfo info) {
        audio.removeDialog(3);
        Audio523943.access$5300(audio);
        audio.infoTitle = item.title;
        if(info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoGenre = info.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }

        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio523943.access$5100(audio);
        // trackInfoReady is set only after every info field is filled, and before dialog 2 is
        // shown.
        audio.trackInfoReady = true;
        Audio523943.access$5500(audio);
        audio.showDialog(2);
    }
}
