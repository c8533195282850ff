package mellania.net;

/**
 * Reports the course of a network job: steps as it goes, then success or failure.
 */
public interface NetProcessListener {
    void onSuccess();

    void onStep(String step);

    void onFailure(String reason);
}
