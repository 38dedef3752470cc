/**
 * Pairs a name with an Animation. Both fields start null.
 */
public final class AnimationEntry
{
	String name;
	Animation animation;
}
