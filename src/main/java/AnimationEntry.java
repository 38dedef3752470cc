/**
 * Pairs a name with an AnimationData. Both fields start null.
 */
public final class AnimationEntry
{
	String name;
	AnimationData animation;
}
