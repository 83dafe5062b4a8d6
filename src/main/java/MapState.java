/** What runs on the map. */
public final class MapState {
	/** Index in MapScene.actionLists of the trigger that runs, -1 while none does. */
	public byte triggerIndex = -1;
}
