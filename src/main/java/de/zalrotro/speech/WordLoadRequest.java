/*
 * Reads a text resource from a URL on an AsyncTask worker thread and returns its lines as a sorted
 * set without duplicates, where each line counts as one word.
 */
package de.zalrotro.speech;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeSet;

public class WordLoadRequest extends AsyncTask<String, Void, TreeSet<String>>{

    private Tokenizer caller;

    @Override
    protected TreeSet<String> doInBackground(String[] params) {
        
        TreeSet<String> words = new TreeSet<String>();
        
        // A null first argument fails the instanceof check, so the method skips the read and
        // returns the empty set.
        if (params[0] instanceof String) {

            String urlString = params[0];

            // An exception mid-read leaves the words read so far in the set.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(urlString).openStream()))) {
                String line = reader.readLine();
                while (line != null) {
                    // TreeSet keeps the lines in natural string order and drops repeats, so the
                    // lines b, a, b yield the set [a, b].
                    words.add(line);
                    line = reader.readLine();
                }
            } catch (MalformedURLException e) {
                System.out.println("hier drin 1");
                e.printStackTrace();
            } catch (IOException e) {
                System.out.println("hier drin 2");
                e.printStackTrace();
            }
        }
        // A failed read still returns the set, so the result may be empty or partial.
        return words;            
    }
}
