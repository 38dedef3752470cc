/**
 * Holds a title and subtitle, both starting empty, plus short dimensions.
 */
public final class TextBlock
{
	String title = "";
	String subtitle = "";
	short width;
	short height;
}
