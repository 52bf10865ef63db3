/*
 * Groups page text with a position range and point range, all starting non-null and empty.
 */
package reader.layout;

//保存状态的对象
public class PageState {
	public String text=""; 
	public PositionRange range=new PositionRange();	
	public PointRange pointRange=new PointRange();
}
