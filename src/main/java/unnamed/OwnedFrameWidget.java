package unnamed;

public class OwnedFrameWidget extends FrameWidget {
    public MapRenderer owner;

    public OwnedFrameWidget(ImageCache imageCache, MapRenderer owner, ActorSprite sprite, String frameName) throws Exception {
        super(imageCache, sprite, frameName);
        this.owner = owner;
        tileset = sprite;
        frames = imageCache.getImage(frameName);
    }

    public OwnedFrameWidget(ImageCache imageCache, MapRenderer owner, ActorSprite sprite, String frameName, boolean[] fliplist) throws Exception {
        super(imageCache, sprite, frameName, fliplist);
        this.owner = owner;
        tileset = sprite;
        frames = imageCache.getImage(frameName, fliplist);
    }
}
