import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable, CommandListener {

    Thread thread;
    Display display;
    Form form;
    Form set;
    Command stop;
    Command start;
    Command ok;
    Command back;
    Command exit;
    TextField tm;
    TextField dl;
    int time;
    int delay;
    volatile boolean running;

    public void startApp() {
        // On resume after a pause the forms and the worker thread are already there.
        if (thread != null) {
            return;
        }
        thread = new Thread(this);
        display = Display.getDisplay(this);
        time = 1;
        delay = 1;
        form = new Form("Вибрация"); // Форма вибрации
        set = new Form("Параметры"); // Форма настроек
        stop = new Command("Стоп", Command.OK, 1); // Кнопка стоп
        start = new Command("Старт", Command.OK, 1); // Кнопка старт
        ok = new Command("ОК", Command.OK, 1); // Кнопка ОК
        back = new Command("Назад", Command.BACK, 99); // Кнопка назад
        exit = new Command("Выход", Command.EXIT, 99); // Кнопка выход
        form.addCommand(start); // Добавления кнопки Старт
        form.addCommand(back); // Добавление кнопки Назад
        set.addCommand(exit); // Добавление кнопки Выход
        set.addCommand(ok); // Добавление кнопки ОК
        form.setCommandListener(this); // Подключение обработчика событий к форме вибрации
        set.setCommandListener(this); // Подключение обработчика событий к форме настроек
        // Both fields accept at most four digits, so time and delay never exceed 9999
        // milliseconds.
        tm = new TextField("Время вибрации:", Integer.toString(time), 4, TextField.NUMERIC); // Поле ввода времени вибрации
        dl = new TextField("Задержка:", Integer.toString(delay), 4, TextField.NUMERIC); // Поле ввода задержки м/у вибрациями
        set.append(tm); //Добавление на форму настроек
        set.append(dl); //Добавление на форму настроек
        running = false;
        display.setCurrent(set);
        // The worker thread starts at once but only vibrates while running is true.
        thread.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void run() {
        while (true) {
            if (running) {
                // Display.vibrate takes milliseconds and returns at once, and a new call replaces
                // the vibration still in progress.
                display.vibrate(Math.max(time, 0));
                try {
                    // The pause is counted from the start of the vibration, so a delay shorter
                    // than the time keeps the device vibrating without a break.
                    Thread.sleep(delay);
                } catch (Exception e) {
                }
            }
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == stop) //Нажата кнопка стоп
        {
            running = false; //остановка вибрации
            // The Start and Stop buttons are swapped so only the one that changes the current
            // state is shown.
            form.removeCommand(stop);
            form.addCommand(start);
        }
        if (c == start) //Нажата кнопка старт
        {
            running = true; //запуск вибрации
            form.removeCommand(start);
            form.addCommand(stop);
        }
        if (c == ok) {
            // The worker thread reads these values on each cycle, so new settings apply to the
            // next vibration. A field left without a number gets back the value in force.
            try {
                time = Integer.parseInt(tm.getString()); //Переводим строку в длину вибрации
            } catch (NumberFormatException e) {
                tm.setString(Integer.toString(time));
            }
            try {
                delay = Integer.parseInt(dl.getString()); //Переводим строку в длинну задержки
            } catch (NumberFormatException e) {
                dl.setString(Integer.toString(delay));
            }
            display.setCurrent(form);
        }
        if (c == back) //Нажата кнопка назад
        {
            running = false; //остановка вибрации
            display.setCurrent(set);
            // The form goes back to showing Start, so it matches the stopped state on return.
            form.removeCommand(stop);
            form.addCommand(start);
        }
        if (c == exit) //Нажата кнопка выход
        {
            destroyApp(true); //выход
        }
    }
}
