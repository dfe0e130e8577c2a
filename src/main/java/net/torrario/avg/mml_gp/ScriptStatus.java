package net.torrario.avg.mml_gp;

/**
 * Where a script stands: name is the running script, name2 and counter the point a save resumes
 * at. Call stack entries use name and counter only.
 */
public class ScriptStatus {
    public String name;
    public String name2;
    public int counter;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }
}
