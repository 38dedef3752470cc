/**
 * Label and text pair with an ordinal and a numeric value.
 */
public final class TextPair
{
  String label = "";
  String text = "";
  int ordinal;
  int value;
}
