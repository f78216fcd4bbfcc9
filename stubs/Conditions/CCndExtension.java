// Stand-in for the host runtime: a condition as the host hands it to an extension.
package Conditions;

public class CCndExtension
{
}
