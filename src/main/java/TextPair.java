/**
 * A role's entry from /option/man.txt: its name, portrait path, role id and the index of its
 * animation in mapManInfos.
 */
public final class TextPair
{
  String name = "";
  String portraitPath = "";
  int roleId;
  int animationIndex;
}
