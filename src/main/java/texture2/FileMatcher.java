/*
 * Pairs each name read from a TXD file with a texture definition name and records how the pair was
 * found, in file order. The constructor does all the work: it reads the names once, tries an exact
 * match, and only if none was found tries again ignoring case. getMatches then returns the
 * collected results.
 */
package texture2;

import android.content.Context;
import android.net.Uri;

import app.txd2.MatchResult;
import app.txd2.TextureDefinition;
import app.txd2.TxdFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileMatcher {

    /**
     * Holds one result per TXD name, in the order getNames returned them, with duplicate names
     * included. getMatches returns this list itself.
     */
    private List matches = new ArrayList();

    public FileMatcher(Uri txdUri, Context context, List definitions) {
        TxdFile txdFile = new TxdFile(txdUri, context);

        List txdNames = txdFile.getNames();

        String matchedName;
        int matchType;

        /*
         * Matcher-Algorithmus:
         * 1. Exakte Übereinstimmung (Groß-/Kleinschreibung beachten)
         * 2. Case-insensitive Suche
         *
         * matchType: 1 = exakt, 2 = case-insensitive, 0 = kein Match
         */
        for(Iterator nameIterator = txdNames.iterator(); nameIterator.hasNext(); ) {
            String txdName = (String)nameIterator.next();

            // These are reset for each name, so a name that matches nothing is stored with the
            // empty string and type 0.
            matchedName = "";
            matchType = 0;

            for (Iterator definitionIterator = definitions.iterator(); definitionIterator.hasNext(); ) {
                TextureDefinition definition = (TextureDefinition)definitionIterator.next();

                if(txdName.equals(definition.getName())) {
                    matchedName = definition.getName();
                    matchType = 1;
                    // The first definition that matches wins, so when definition names repeat, the
                    // earliest one is used.
                    break;
                }
            }

            if(matchType == 0) {
                for (Iterator ignoreCaseIterator = definitions.iterator(); ignoreCaseIterator.hasNext(); ) {
                    TextureDefinition definition = (TextureDefinition)ignoreCaseIterator.next();

                    if(txdName.equalsIgnoreCase(definition.getName())) {
                        matchedName = definition.getName();
                        matchType = 2;
                        break;
                    }
                }
            }

            this.matches.add(new MatchResult(txdName, matchedName, matchType));
        }

    }

    public List getMatches() {
        return this.matches;
    }
}
