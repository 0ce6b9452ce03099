/*
 * Holds a shader program's group, name and source file names; the constructor leaves the handle
 * fields at zero.
 */
package ext;

public class Program
{
	
	public String groupName;
	public String name;
	public String vsFile;
	public String fsFile;
	public int program;
	public int vs;
	public int fs;
	
	public Program(String groupName, String name, String vsFile, String fsFile)
	{
		this.groupName = groupName;
		this.name = name;
		this.vsFile = vsFile;
		this.fsFile = fsFile;
	}
	
}
