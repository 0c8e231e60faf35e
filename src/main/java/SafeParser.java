/**
 * Parses a decimal int, returning 1 for anything Integer.parseInt rejects, including null.
 */
public final class SafeParser {
	
	public static int parseIntOrDefault(String str) {
		
		int result;		
		try {
			result = Integer.parseInt(str);			
		} catch(Exception e) {
			result = 1;			
		}		
		return result;
	}
}
