/*
 * Tests the Markov-chain model of event sessions built from 51 comma-separated training sessions
 * whose exact transition counts give known log probabilities. Each test trains a fresh model
 * through model or create, then queries transition probabilities, the alert threshold derived from
 * the training scores, sequence scoring, most probable chains, groups and correlation indices, and
 * pattern reports. Several expected values depend on the model learning each scored sequence
 * before it scores the next one, so the order of calls and inputs matters. Conversion of an old
 * model is checked to carry over its chains, threshold settings and statistics object.
 */
package com.norvatia.ml.sequencemining.markovchain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.sequencemining.markovchain.MarkovChainParameters.QueryResultType;
import com.norvatia.ml.sequencemining.markovchain.MarkovChainParameters.ThresholdType;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MarkovChainsTest {

    private static final String BUY = "login,browse,buy,logout";
    private static final String LEAVE = "login,browse,logout";
    /** Planted once in the training sessions. */
    private static final String RARE = "login,settings,delete,logout";

    /** login -> browse 50, settings 1; browse -> buy 20, logout 30; buy, settings, delete -> one successor. */
    private static ArrayList<String> sessions() {
        // 20 buying sessions, 30 leaving ones and one rare one: 51 in total, all starting with
        // login.
        ArrayList<String> sessions = new ArrayList<>();
        sessions.addAll(Collections.nCopies(20, BUY));
        sessions.addAll(Collections.nCopies(30, LEAVE));
        sessions.add(RARE);
        return sessions;
    }

    /**
     * Transitions seen only once in a row, buy→logout, settings→delete and delete→logout, have
     * probability 1 and add ln 1 = 0, so only the login and browse steps count.
     */
    private static final double LN_BUY = Math.log(50.0 / 51) + Math.log(20.0 / 50);
    private static final double LN_LEAVE = Math.log(50.0 / 51) + Math.log(30.0 / 50);
    private static final double LN_RARE = Math.log(1.0 / 51);

    private static MarkovChains model(ThresholdType type, double manual, int fields) throws MLException {
        MarkovChains chains = new MarkovChains();
        chains.create(sessions(), null, new MarkovChainParameters(",", type, manual, fields));
        return chains;
    }

    /** Mean and sample variance of the training log probabilities. */
    private static double[] trainingStats() {
        // The mean is weighted by how often each session occurs among the 51.
        double mean = (20 * LN_BUY + 30 * LN_LEAVE + LN_RARE) / 51;
        double squares = 20 * Math.pow(LN_BUY - mean, 2) + 30 * Math.pow(LN_LEAVE - mean, 2) + Math.pow(LN_RARE - mean, 2);
        // Dividing by 50, that is n - 1, gives the sample variance.
        return new double[] {mean, squares / 50};
    }

    @Test
    void createLearnsChainsAndThreshold() throws MLException {
        // AUTO_HIGH with a manual threshold of 0 and 0 fields.
        MarkovChains chains = model(ThresholdType.AUTO_HIGH, 0, 0);
        // logout never has a successor, so it gets no chain of its own; only the five events that
        // are followed by something appear as keys.
        assertEquals(List.of("browse", "buy", "delete", "login", "settings"), new ArrayList<>(new TreeSet<>(chains.getMarkovChains().keySet())));
        assertEquals(50.0 / 51, chains.getNextProbableSequence("login").get("browse"), 1e-12);
        assertEquals(1.0 / 51, chains.getNextProbableSequence("login").get("settings"), 1e-12);
        double[] stats = trainingStats();
        // AUTO_HIGH places the threshold at mean - variance - 0.5 of the training log
        // probabilities.
        assertEquals(stats[0] - stats[1] - 0.5, chains.getMarkovChainsModel().getThreshold(), 1e-9);
    }

    @Test
    void updateModelMovesStatisticsWhileUpdateOnlyExtendsChains() throws MLException {
        MarkovChains chains = model(ThresholdType.AUTO_HIGH, 0, 0);
        double before = chains.getMarkovChainsModel().getThreshold();
        // Five more sessions through login make its total 51 + 5 = 56, of which search takes 5.
        chains.updateModel(new ArrayList<>(Collections.nCopies(5, "login,search,buy,logout")));
        assertEquals(5.0 / 56, chains.getNextProbableSequence("login").get("search"), 1e-12);
        double afterUpdateModel = chains.getMarkovChainsModel().getThreshold();
        // updateModel also rescored the sessions, so the threshold moved.
        assertTrue(afterUpdateModel != before);

        chains.update(List.of("search,logout"));
        // search had 5 successors (buy); one more to logout gives 1 / 6.
        assertEquals(1.0 / 6, chains.getNextProbableSequence("search").get("logout"), 1e-12);
        // update only extends the chains and leaves the threshold where updateModel put it.
        assertEquals(afterUpdateModel, chains.getMarkovChainsModel().getThreshold());
    }

    /** Each sequence is scored, then learned, so the later ones see the earlier ones. */
    @Test
    void probabilitiesAndNextSequencesFlagTheRarePath() throws MLException {
        MarkovChains chains = model(ThresholdType.AUTO_HIGH, 0, 0);
        // The fourth sequence contains hack, which was never seen in training.
        QueryResult result = chains.probabilitiesAndNextSequences(List.of(BUY, LEAVE, RARE, "login,hack,logout"));
        assertEquals(QueryResultType.LN_SEQUENCE_PROBABILITY_AND_NEXT_POSSIBLE_SEQUENCE, result.getQueryResultType());
        List<Double> ln = result.getSequenceProbability();
        assertEquals(LN_BUY, ln.get(0), 1e-12);
        // After BUY has been learned, login has 52 transitions with 51 to browse, and browse has
        // 51 with 30 to logout.
        assertEquals(Math.log(51.0 / 52) + Math.log(30.0 / 51), ln.get(1), 1e-12);
        // After LEAVE, login totals 53 with one to settings; the rest of the rare path has
        // probability 1.
        assertEquals(Math.log(1.0 / 53), ln.get(2), 1e-12);
        // A sequence with an unseen transition scores the fixed value -9999.
        assertEquals(-9999, ln.get(3));
        assertTrue(ln.get(0) > result.getThreshold() && ln.get(1) > result.getThreshold() && ln.get(2) < result.getThreshold());
        // Next sequences are listed by falling probability: browse (50) before settings (1), and
        // logout (30) before buy (20).
        assertEquals(List.of("browse", "settings"), result.getNextProbableSequences().get(0).get("login"));
        assertEquals(List.of("logout", "buy"), result.getNextProbableSequences().get(0).get("browse"));
    }

    /** Unseen transitions are kept aside; the same rare path scores once it has been seen twice, also on a converted model. */
    @Test
    void lnSequenceProbabilityRemembersUnseenPatterns() throws MLException {
        MarkovChains trained = model(ThresholdType.AUTO_HIGH, 0, 0);
        QueryResult known = new QueryResult();
        // Transitions already seen score normally and leave the updated flag unset.
        assertEquals(List.of(LN_BUY, LN_RARE), trained.lnSequenceProbability(List.of(BUY, RARE), true, known));
        assertTrue(!known.isUpdated());

        // The converted model is built before the loop runs, so both iterations start from the
        // same trained chains.
        for (MarkovChains chains : List.of(trained, new MarkovChains(MarkovChains.convertOldModel(trained.getMarkovChainsModel())))) {
            QueryResult first = new QueryResult();
            // The first two sightings of admin still score -9999 but mark the result as updated.
            assertEquals(List.of(-9999.0, -9999.0), chains.lnSequenceProbability(List.of("login,admin,logout", "login,admin,logout"), true, first));
            assertTrue(first.isUpdated());
            double third = chains.lnSequenceProbability(List.of("login,admin,logout"), true, new QueryResult()).get(0);
            // By the third call, the two earlier sightings of login→admin count, so login totals
            // 51 + 2 = 53 and admin gets 2 / 53.
            assertEquals(Math.log(2.0 / 53), third, 1e-12);
        }
        // With the flag set to false, an unseen transition still scores -9999.
        assertEquals(List.of(-9999.0), trained.lnSequenceProbability(List.of("login,root,logout"), false, new QueryResult()));
    }

    @Test
    void mostProbableChain() throws MLException {
        MarkovChains chains = model(ThresholdType.AUTO_HIGH, 0, 0);
        // Each start event is followed by its most probable successor, step by step, until an
        // event has no chain.
        HashMap<String, ArrayList<String>> chain = chains.getMostProbableChain(new ArrayList<>(List.of("login", "settings", "logout")));
        // login goes to browse (50 of 51), and browse goes to logout (30 of 50), which has no
        // successors, so the chain stops there.
        assertEquals(List.of("browse", "logout"), chain.get("login"));
        assertEquals(List.of("delete", "logout"), chain.get("settings"));
        // logout has no successors, so its chain is empty rather than missing.
        assertEquals(List.of(), chain.get("logout"));
        // analyse with MOST_PROBABLE_CHAIN takes its start events as one-element string arrays,
        // and the first argument is null.
        QueryResult result = chains.analyse(null, new ArrayList<>(List.<String[]>of(new String[] {"browse"})), QueryResultType.MOST_PROBABLE_CHAIN, false);
        assertEquals(List.of("logout"), result.getMostProbableChain().get("browse"));
    }

    /** An event joins the group whose latest event leads to it with probability above 0.01; one without successors starts no lookup. */
    @Test
    void groupsAndCorrelationIndex() throws MLException {
        MarkovChains chains = model(ThresholdType.AUTO_HIGH, 0, 0);
        // Each event is checked against the latest event of each open group, following the group
        // rule stated above.
        HashMap<String, ArrayList<CorrelatedGroups>> groups = chains.getGroups(new ArrayList<>(List.of("login,browse,buy", "login,delete,buy", "browse,logout,login")));
        // login→browse and browse→buy are both likely, so all three events stay in one group,
        // which ends in buy.
        assertEquals(1, groups.get("login,browse,buy").size());
        assertEquals("buy", groups.get("login,browse,buy").get(0).getLatestAlert());
        // login→delete and delete→buy were never seen, so each event starts its own group.
        assertEquals(3, groups.get("login,delete,buy").size());
        ArrayList<CorrelatedGroups> afterLogout = groups.get("browse,logout,login");
        // browse→logout joins the first group, but logout has no chain, so login starts a second
        // group.
        assertEquals(2, afterLogout.size());
        assertEquals("logout", afterLogout.get(0).getLatestAlert());
        assertEquals("login", afterLogout.get(1).getLatestAlert());

        assertEquals(50.0 / 51, chains.getCorelationIndex("login", "browse"), 1e-12);
        // settings→delete occurs every time settings does, yet the index reported is e raised to
        // MIN_THRESHOLD.
        assertEquals(Math.exp(MarkovChainParameters.MIN_THRESHOLD), chains.getCorelationIndex("settings", "delete"), 1e-12);
        // logout has no chain to look up, so the index is -9999.
        assertEquals(-9999, chains.getCorelationIndex("logout", "login"));
    }

    /** A histogram loaded through its setter is still ranked by count. */
    @Test
    void histogramLoadedThroughSetterRanksByCount() {
        WordHistogram histogram = new WordHistogram();
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        counts.put("logout", 1);
        counts.put("browse", 3);
        // The counts are set directly rather than learned, in insertion order logout then browse.
        histogram.setWordHistogram(counts);
        histogram.setTotalOccurence(4);
        HashMap<String, WordHistogram> chains = new HashMap<>();
        chains.put("login", histogram);
        // browse, counted 3 of 4, is picked over logout, which comes first in the map; browse has
        // no chain, so the result stops there.
        assertEquals(List.of("browse"), new MarkovChains(chains).getMostProbableChain(new ArrayList<>(List.of("login"))).get("login"));
    }

    @Test
    void patternTypeReport() throws MLException {
        MarkovChains chains = model(ThresholdType.AUTO_HIGH, 0, 0);
        JSONObject report = chains.analyse(new ArrayList<>(List.of(BUY, RARE, "login,hack,logout")), null, QueryResultType.PATTERN_TYPE, false)
                .toJSON().getJSONObject(0);
        // The report is keyed by the input sequence, and each entry holds a strain: a trained
        // path, a once-seen path, or one with an unknown event.
        assertEquals(PatternAnalysis.PatternStrain.FREQUENT, report.getJSONObject(BUY).get("strain"));
        assertEquals(PatternAnalysis.PatternStrain.RARE, report.getJSONObject(RARE).get("strain"));
        assertEquals(PatternAnalysis.PatternStrain.UNSEEN, report.getJSONObject("login,hack,logout").get("strain"));
        // For an unseen pattern, the unknown event is named.
        assertEquals("hack", report.getJSONObject("login,hack,logout").getString("unseenEntity"));
    }

    @Test
    void convertOldModelCarriesChainsAndThreshold() throws MLException {
        // AUTO_LOW needs a field count, here 3.
        MarkovChainsModel old = model(ThresholdType.AUTO_LOW, 0, 3).getMarkovChainsModel();
        MarkovChainsModel converted = MarkovChains.convertOldModel(old);
        assertEquals(old.getMarkovChains().keySet(), converted.getMarkovChains().keySet());
        assertEquals(old.getThreshold(), converted.getThreshold());
        assertEquals(ThresholdType.AUTO_LOW, converted.getThresholdType());
        assertEquals(3, converted.getNoOfFields());
        // The statistics object is the same instance as before conversion, not a copy.
        assertSame(old.getProbabilityStatistics(), converted.getProbabilityStatistics());
        assertEquals(LN_RARE, new MarkovChains(converted).probabilitiesAndNextSequences(List.of(RARE)).getSequenceProbability().get(0), 1e-12);
    }

    @Test
    void thresholdRules() throws MLException {
        double[] stats = trainingStats();
        // With 3 fields, AUTO_LOW places the threshold at mean - 3 × variance.
        assertEquals(stats[0] - stats[1] * 3, model(ThresholdType.AUTO_LOW, 0, 3).getMarkovChainsModel().getThreshold(), 1e-9);
        // AUTO_LOW with 0 fields is refused as a bad request.
        MLException noFields = assertThrows(MLException.class, () -> model(ThresholdType.AUTO_LOW, 0, 0));
        assertEquals(StatusCode.BAD_REQUEST, noFields.getStatusCode());

        // Deterministic sessions give mean 0 and variance 0, so AUTO_HIGH would be -0.5: capped.
        MarkovChains deterministic = new MarkovChains();
        // The delimiter is a regular expression, so the pipe is escaped.
        deterministic.create(new ArrayList<>(Collections.nCopies(5, "a|b|c")), null, new MarkovChainParameters("\\|", ThresholdType.AUTO_HIGH, 0, 0));
        assertEquals(MarkovChainParameters.MIN_THRESHOLD, deterministic.getMarkovChainsModel().getThreshold());

        // MANUAL keeps its threshold; one above the cap is lowered at the next scoring.
        assertEquals(-6.0, model(ThresholdType.MANUAL, -6.0, 0).probabilitiesAndNextSequences(List.of(BUY)).getThreshold());
        MarkovChains loose = model(ThresholdType.MANUAL, -1.0, 0);
        // Creating the model stores the manual threshold of -1 unchanged; the cap applies only
        // when scoring.
        assertEquals(-1.0, loose.getMarkovChainsModel().getThreshold());
        assertEquals(MarkovChainParameters.MIN_THRESHOLD, loose.probabilitiesAndNextSequences(List.of(BUY)).getThreshold());

        // Built without parameters: comma delimiter, MANUAL at the cap, scoring still runs.
        MarkovChains plain = new MarkovChains();
        plain.create(sessions(), null);
        // LEAVE is scored first on the trained counts; RARE then sees LEAVE learned, so login
        // totals 52.
        QueryResult result = plain.probabilitiesAndNextSequences(List.of(LEAVE, RARE));
        assertEquals(List.of(LN_LEAVE, Math.log(1.0 / 52)), result.getSequenceProbability());
        assertEquals(MarkovChainParameters.MIN_THRESHOLD, result.getThreshold());
    }
}
