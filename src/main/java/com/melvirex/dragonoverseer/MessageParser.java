/*
 * Extracts colon-delimited fields from a flat text message: a field starts after the first colon
 * following the key and ends at the next colon. Both methods return an empty string whenever the
 * key or a closing colon is missing.
 */
package com.melvirex.dragonoverseer;

public class MessageParser {
	
	public MessageParser() {
		
	}
	
    public static String getField(String theMsg, String theQuery, int theOffset) {
		
		String returnString = "";
		
		if (theMsg.contains(theQuery)) {
			if (theMsg.contains(":")) {
				// Example: _USERNAME:bob:arena: with offset 0 yields bob and with offset 1 yields
				// arena; the last field must still end in a colon to be returned.
				int p1 = theMsg.indexOf(":", theMsg.indexOf(theQuery)) + 1;

				if ((theMsg.substring(p1)).contains(":")) {
					int p2 = (theMsg.indexOf(":", p1));
					
					// Each offset step moves to the field after the current one, returning an
					// empty string if no colon closes it.
					for (int i = 0; i < theOffset; i++) {
						p1 = p2 + 1;
						if ((theMsg.substring(p1)).contains(":")) {
							
							p2 = (theMsg.indexOf(":", p1));						
						} else {
							returnString = "";
							return returnString;
						}
					}
					returnString = String.valueOf(theMsg.substring(p1,p2));
					return returnString;
				} else {
					returnString = "";
					return returnString;
				}	
			}
		}
		
		return returnString;
	}

    public static String getFieldExcluding(String theMsg, String theQuery, int theOffset, String theBanned) {

        String returnString = "";

        if (theMsg.contains(theQuery)) {
            if (theMsg.contains(":")) {
                int p1 = theMsg.indexOf(":", theMsg.indexOf(theQuery)) + 1;

                if ((theMsg.substring(p1)).contains(":")) {
                    int p2 = (theMsg.indexOf(":", p1));

                    for (int i = 0; i < theOffset; i++) {
                        p1 = p2 + 1;
                        if ((theMsg.substring(p1)).contains(":")) {

                            p2 = (theMsg.indexOf(":", p1));
                        } else {
                            returnString = "";
                            return returnString;
                        }
                    }
                    returnString = String.valueOf(theMsg.substring(p1, p2));
                    // A field containing theBanned is rejected and returned as empty.
                    if (returnString.contains(theBanned)) {
                        returnString = "";
                        return returnString;
                    }
                } else {
                    returnString = "";
                    return returnString;
                }
            }
        }

        return returnString;
    }

}
