// Stand-in for the host runtime: how an object is created; the extension reads nothing from it.
package RunLoop;

public class CCreateObjectInfo
{
}
